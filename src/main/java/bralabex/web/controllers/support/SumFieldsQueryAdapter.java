/*
 * Sets the row-count query to select a row count, then double sums, then integer sums, so one
 * query returns the count and all totals. Either field array may be null or empty, but not both.
 */
package bralabex.web.controllers.support;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.Selection;

import bralabex.core.util.ZCollectionUtils;
import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.web.controllers.ServletRequestQuery;

public class SumFieldsQueryAdapter extends ServletRequestQueryAdapter {
	private final String[] doubleFields;
	private final String[] integerFields;

	public SumFieldsQueryAdapter(String[] doubleFields, String[] integerFields) {
		// Construction fails only when both arrays are empty. A single null array is accepted and
		// treated as zero fields in buildSelections.
		if (ZCollectionUtils.isEmpty(doubleFields) && ZCollectionUtils.isEmpty(integerFields)) {
			throw new IllegalArgumentException("no any field is specified");
		}

		this.doubleFields = doubleFields;
		this.integerFields = integerFields;
	}

	protected List<Selection<?>> buildSelections(ServletRequestQuery requestQuery) {
		int doubleCount = (doubleFields != null) ? doubleFields.length : 0;
		int integerCount = (integerFields != null) ? integerFields.length : 0;

		CriteriaQueryHelper<?, ?> helper = requestQuery.getRowCountQueryHelper();

		// The order is fixed: count, double sums, then integer sums, each in array order. With
		// doubles {"x"} and integers {"n","m"} the selection is [count, sum(x), sum(n), sum(m)].
		List<Selection<?>> selections = new ArrayList<Selection<?>>(1 + doubleCount + integerCount);
		selections.add(requestQuery.countRoot());

		if (doubleCount > 0) {
			for (String f : doubleFields) {
				selections.add(helper.sumDoubleField(f));
			}
		}

		if (integerCount > 0) {
			for (String f : integerFields) {
				selections.add(helper.sumIntegerField(f));
			}
		}
		return selections;
	}

	@Override
	public boolean setRowCountQuerySelections(ServletRequestQuery requestQuery) {
		requestQuery.getRowCountQueryHelper().multiselect(buildSelections(requestQuery));
		return true;
	}

}
