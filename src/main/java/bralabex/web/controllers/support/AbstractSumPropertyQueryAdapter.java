/*
 * Builds aggregate selections that sum root-entity fields and plugs them into the row count query.
 * A field name is resolved to its property info to learn its Java type, and that type picks the
 * matching typed sum call on the query helper. Only BigDecimal, Double, Integer and Long are
 * accepted. For row count selections, a globalDefaultListener that reports it has handled them
 * takes priority; otherwise the subclass's buildSelections in row-count mode supplies the
 * selections, and the method reports them as set.
 */
package bralabex.web.controllers.support;

import java.math.BigDecimal;

import javax.persistence.criteria.Selection;

import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.domain.support.SimplePropertyInfo;
import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.web.controllers.ServletRequestQuery;

/**
 * <p>
 * The implementation class of  {@link ServletRequestQueryListener} for summing query field values. 
 * </p>
 *  
 */
public abstract class AbstractSumPropertyQueryAdapter extends AbstractAggregateQueryAdapter {
	
	/**
	 * @param queryHelper
	 * @param field
	 * @return
	 */
	protected Selection<?> doBuildSelection(final CriteriaQueryHelper<?, ?> queryHelper,final String field) {
		
		// The cast assumes the field is a simple property, not an association.
		SimplePropertyInfo info = (SimplePropertyInfo)AbstractPropertyInfo.getInfo(queryHelper.getRootEntityClass(), field);
		
		return doBuildSelection(queryHelper, field, info.getReturnType());

	}
	
	/**
	 * @param queryHelper
	 * @param field
	 * @param resultType
	 * @return
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private Selection<?> doBuildSelection(final CriteriaQueryHelper<?, ?> queryHelper,final Object field,final Class<?> resultType) {
		
		// Each branch passes the field's own class as the sum's result type. A String field sums
		// one column, and any other field is cast to a String array whose columns are summed
		// together.
		if (resultType == BigDecimal.class) {
			if (field instanceof String) {
				return queryHelper.sumField(field.toString(), BigDecimal.class);
			}else {
				return ((CriteriaQueryHelper)queryHelper).sumFields((String[])field, BigDecimal.class);
			}
		}else if (resultType == Double.class) {
			if (field instanceof String) {
				return queryHelper.sumField(field.toString(), Double.class);
			}else {
				return ((CriteriaQueryHelper)queryHelper).sumFields((String[])field, Double.class);
			}
		}else if (resultType == Integer.class) {
			if (field instanceof String) {
				return queryHelper.sumField(field.toString(), Integer.class);
			}else {
				return ((CriteriaQueryHelper)queryHelper).sumFields((String[])field, Integer.class);
			}
		}else if (resultType == Long.class) {
			if (field instanceof String) {
				return queryHelper.sumField(field.toString(), Long.class);
			}else {
				return ((CriteriaQueryHelper)queryHelper).sumFields((String[])field, Long.class);
			}
		}else {	// unsupported type
			throw new IllegalArgumentException(new StringBuilder("unsupported field type : ").append(resultType).toString());
		}

	}
	
	// Override Superclass
	
	@Override
	public boolean setRowCountQuerySelections(ServletRequestQuery requestQuery) {
		
		if ((globalDefaultListener != null) && (globalDefaultListener.setRowCountQuerySelections(requestQuery))) {
			return true;
		}
		
		requestQuery.getRowCountQueryHelper().multiselect(this.buildSelections(requestQuery,true));
		
		return true;
	}

}
