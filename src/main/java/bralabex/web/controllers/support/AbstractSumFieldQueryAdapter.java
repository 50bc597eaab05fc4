/*
 * Base for aggregate adapters that sum entity fields on the row-count query. Each sum is typed
 * from the field's declared property type.
 */
package bralabex.web.controllers.support;

import java.math.BigDecimal;

import javax.persistence.criteria.Selection;

import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.domain.support.SimplePropertyInfo;
import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.web.controllers.ServletRequestQuery;

public abstract class AbstractSumFieldQueryAdapter extends AbstractAggregateQueryAdapter {

	/**
	 * Looks up the field on the root entity and passes the matching wrapper class to sumField, so
	 * a Long field yields a Long sum. Types are compared with ==, so a field typed Float or
	 * primitive long throws IllegalArgumentException.
	 */
	protected Selection<?> doBuildSelection(CriteriaQueryHelper<?, ?> queryHelper, String field) {
		SimplePropertyInfo info = (SimplePropertyInfo) AbstractPropertyInfo.getInfo(queryHelper.getRootEntityClass(), field);
		if (info.getReturnType() == BigDecimal.class) {
			return queryHelper.sumField(field, BigDecimal.class);
		} else if (info.getReturnType() == Double.class) {
			return queryHelper.sumField(field, Double.class);
		} else if (info.getReturnType() == Integer.class) {
			return queryHelper.sumField(field, Integer.class);
		} else if (info.getReturnType() == Long.class) {
			return queryHelper.sumField(field, Long.class);
		} else {
			throw new IllegalArgumentException("unsupported field type : " + info.getReturnType());
		}
	}

	/**
	 * Passing true puts the count root first, ahead of the sums.
	 */
	@Override
	public boolean setRowCountQuerySelections(ServletRequestQuery requestQuery) {
		requestQuery.getRowCountQueryHelper().multiselect(this.buildSelections(requestQuery, true));
		return true;
	}

}
