/*
 * Carries a query outcome back to an ajax caller. It holds either a failure with a message and
 * empty content, or a success with the fetched rows, the page size and a total row count.
 * Instances come from the static error and success factories, and the shorter success overloads
 * pass null for the values they lack. The total is derived from the row count query result, which
 * may be a Number, a JPA Tuple, an Object array or a Map. The raw result is kept so other columns
 * can be read later, and custom attributes go into a lazily created map.
 */
package bralabex.web.controllers;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Tuple;

import bralabex.core.util.ZNumberUtils;
import bralabex.web.ZMessages;

/**
 * <p>
 * <tt>ajax</tt> modelView for query data result 
 * </p>
 *  
 */
public class QueryResult implements Serializable {
	
	/**
	 * The returned data list  
	 */
	private List content;
	/**
	 * The data list size
	 */
	private int pagingResultSize;
	/**
	 * the result of the row count query
	 */
	private Object rowCountQueryResult;
	/**
	 * the total number value of {@link #rowCountQueryResult} 
	 */
	private long total = 0;
	/**
	 * Whether the query operation is successful
	 */
	private boolean success;
	/**
	 * The error message of query operation
	 */
	private String errorMessage;
	/**
	 * The other custom attributes
	 */
	private Map<String, Object> customAttributes;

	/**
	 * 消息:失败/错误
	 * @param errorMessage
	 * @return
	 */
	public static QueryResult error(String errorMessage) {
		QueryResult result = new QueryResult();
		result.success = false;
		// Error results keep content non-null so callers can iterate without checks; total stays
		// at its default of 0.
		result.content = Collections.EMPTY_LIST;
		result.pagingResultSize = 0;
		result.errorMessage = (errorMessage == null) ? ZMessages.failure
				: errorMessage;
		return result;
	}

	/**
	 * @param deletionResult
	 * @return
	 */
	public static QueryResult error(DeletionResult deletionResult) {
		// Reuses the deletion message and marks the result with a deletionResult attribute of
		// false.
		QueryResult queryResult = error(deletionResult.getMessage());
		queryResult.setCustomAttribute("deletionResult", false);
		return queryResult;
	}

	/**
	 * @param content
	 * @return
	 */
	public static QueryResult success(final List<?> content) {
		return success(content, null, null);
	}

	/**
	 * @param content
	 * @param total
	 * @return
	 */
	public static QueryResult success(final List<?> content, final Integer total) {
		return success(content, total, null);
	}

	/**
	 * @param content
	 * @param rowCountQueryResult
	 * @return
	 */
	public static QueryResult success(final List<?> content,final Object rowCountQueryResult) {
		return success(content, null, rowCountQueryResult);
	}

	/**
	 * @param content
	 * @param pagingResultSize
	 * @param rowCountQueryResult
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static QueryResult success(final List<?> content,final Integer pagingResultSize,final Object rowCountQueryResult) {
		
		QueryResult result = new QueryResult();
		result.success = true;
		result.content = (content != null) ? content : Collections.EMPTY_LIST;
		// Without an explicit size, the content size is used; for example, 20 rows with a null
		// size gives 20.
		result.pagingResultSize = ((pagingResultSize != null) ? pagingResultSize
				.intValue() : result.content.size());
		// Must run after content is set, because the total falls back to content.size().
		result.setRowCountQueryResult(rowCountQueryResult);
		return result;
	}

	@SuppressWarnings("rawtypes")
	private void setRowCountQueryResult(final Object rowCountResult) {
		
		String keyTotal = "total";
		Object value = null;
		this.rowCountQueryResult = rowCountResult;
		if (rowCountQueryResult instanceof Number) {
			value = rowCountResult;
		}else if (rowCountResult instanceof Tuple) {  // alias-based access support
			Tuple tuple = (Tuple)rowCountResult;
			// A Tuple is read by position first, and the alias total is tried only when that
			// element is not a Number, so a count selected as the first column needs no alias.
			value = tuple.get(0);
			if (! (value instanceof Number)) {
				value = tuple.get(keyTotal);
			}
		}else if (rowCountQueryResult instanceof Object[]) { // positional-based access support
			value = ((Object[])rowCountQueryResult)[0];
		}else if (rowCountQueryResult instanceof Map) { // alias-based access support
			value = ((Map)rowCountResult).get(keyTotal);
		}
		// When no Number was found, including for a null row count result, the total falls back to
		// the content size; for example, a Map without a total key and 15 rows gives 15.
		if (value instanceof Number) {
			this.total = ((Number)value).longValue();
		}else {
			this.total = content.size();
		}
	}

	/**
	 * @param propertyIndex
	 * @return
	 */
	public <T> T getRowCountQueryResultProperty(Object propertyIndex) {
		
		return this.getRowCountQueryResultProperty(propertyIndex, null);
	}
	
	/**
	 * @param propertyIndex
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T getRowCountQueryResultProperty(final Object propertyIndex,final Class<T> clazz) {
		
		Object value = null;
		if (rowCountQueryResult instanceof Tuple) {
			Tuple tuple = (Tuple)this.rowCountQueryResult;
			// Tuples accept either a position or an alias; any other key type is rejected.
			if (propertyIndex instanceof Integer) {
				value = tuple.get(((Integer)propertyIndex).intValue());
			}else if (propertyIndex instanceof String) {
				value = tuple.get((String)propertyIndex);
			}else {
				throw new IllegalArgumentException(new StringBuilder("can not get tuple element with index : ").append(propertyIndex).toString());
			}
		}else if (rowCountQueryResult instanceof Object[] && (propertyIndex instanceof Integer)) {
			Object[] array = (Object[])rowCountQueryResult;
			int index = ((Integer)propertyIndex).intValue();
			value = array[index];
		}else if (rowCountQueryResult instanceof Map && (propertyIndex instanceof String)) {
			Map<?,?> map = (Map<?,?>)rowCountQueryResult;
			value = map.get(propertyIndex);
		}
		// Numeric targets, boxed or primitive, go through ZNumberUtils.parseNumber; other classes
		// get the stored value cast unchanged.
		if ((clazz != null) && (Number.class.isAssignableFrom(clazz) || clazz.isPrimitive())) {
			return (T)ZNumberUtils.parseNumber(value, clazz, true);
		}else {
			return (T)value;
		}
	}
	
	/**
	 * @return the success
	 */
	public boolean getSuccess() {
		return success;
	}

	/**
	 * @return the content
	 */
	@SuppressWarnings("unchecked")
	public List<Object> getContent() {
		return content;
	}

	/**
	 * @return the content
	 */
	@SuppressWarnings({"unused", "unchecked"})
	public <T> List<T> getContent(Class<T> cls) {
		// The class argument only drives type inference; the same list is returned through an
		// unchecked conversion.
		return content;
	}

	/**
	 * @return the pagingResultSize
	 */
	public int getPagingResultSize() {
		return pagingResultSize;
	}

	/**
	 * @return the total
	 */
	public long getTotal() {
		return total;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @return the customAttributes
	 */
	public Map<String, Object> getCustomAttributes() {
		return customAttributes;
	}
	
	/**
	 * @param attName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCustomAttribute(final String attName) {
		return (customAttributes != null) ? (T)customAttributes.get(attName) : null;
	}
	
	/**
	 * @param attName
	 * @param attValue
	 */
	public void setCustomAttribute(final String attName,final Object attValue) {
		ensureCustomAttributes().put(attName, attValue);
	}

	/**
	 * @return
	 */
	public Map<String, Object> ensureCustomAttributes() {
		if (customAttributes == null) {
			// Created on first write, so getCustomAttributes returns null until an attribute is
			// set.
			customAttributes = new HashMap<String, Object>(8);
		}
		return customAttributes;
	}
	
	@Override
	public String toString() {
		if (!success) {
			return (errorMessage != null) ? errorMessage : ZMessages.failure;
		}else {
			// Success results render as page size over total, for example QueryResult[20/135].
			return String.format("QueryResult[%d/%d]", pagingResultSize,total);
		}
	}

}
