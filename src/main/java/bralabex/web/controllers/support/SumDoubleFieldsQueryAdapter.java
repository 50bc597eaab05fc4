/*
 * Sets the row-count query to select a row count followed by one double sum per configured field,
 * so one query returns both the count and the totals.
 */
package bralabex.web.controllers.support;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.Selection;

import bralabex.web.controllers.ServletRequestQuery;

public class SumDoubleFieldsQueryAdapter extends ServletRequestQueryAdapter {

	private final String[] fields;

	public SumDoubleFieldsQueryAdapter(String... fields) {
		if (fields == null || fields.length == 0) {
			throw new IllegalArgumentException("[fields] can not be empty");
		}
		this.fields = fields;
	}

	protected List<Selection<?>> buildSelections(ServletRequestQuery requestQuery) {
		List<Selection<?>> selections = new ArrayList<Selection<?>>(1 + fields.length);

		// The count always sits at index 0, so for fields "a","b" the result is [count, sum(a),
		// sum(b)].
		selections.add(requestQuery.countRoot());

		for (String f : fields) {
			selections.add(requestQuery.getRowCountQueryHelper().sumDoubleField(f));
		}

		return selections;
	}

	@Override
	public boolean setRowCountQuerySelections(ServletRequestQuery requestQuery) {
		requestQuery.getRowCountQueryHelper().multiselect(buildSelections(requestQuery));
		return true;
	}
}
