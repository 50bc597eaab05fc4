/*
 * Combines several aggregate query adapters into one row-count selection, led by a root count.
 * buildSelections puts the count first and then appends each child adapter's selections.
 * setRowCountQuerySelections first defers to the global default listener, and otherwise wraps
 * those selections in a tuple and selects it on the row-count query helper.
 */
package bralabex.web.controllers.support;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.Selection;

import bralabex.web.controllers.ServletRequestQuery;

public class CompoundAggregateQueryAdapter extends AbstractAggregateQueryAdapter {
	
	private final AbstractAggregateQueryAdapter[] adapters;
	
	public CompoundAggregateQueryAdapter(AbstractAggregateQueryAdapter... adapters) {
		this.adapters = adapters;
	}
	
	@Override
	public List<Selection<?>> buildSelections(ServletRequestQuery requestQuery, boolean asConstructor) {
		if (adapters == null || adapters.length == 0) {
			// With no child adapters there are no selections, and setRowCountQuerySelections then
			// reports false.
			return null;
		}
		
		List<Selection<?>> selList = new ArrayList<Selection<?>>(adapters.length + 1);
		// The root count is always added first here, whatever asConstructor says, so tuple
		// position 0 is the count.
		selList.add(requestQuery.countRoot());
		
		for (AbstractAggregateQueryAdapter a : adapters) {
			if (a != null) {
				// Children are asked with asConstructor false; a CompoundSumPropertyQueryAdapter
				// child then skips its own countRoot, so the count appears only once. Null entries
				// in the array are skipped.
				selList.addAll(a.buildSelections(requestQuery, false));
			}
		}
		
		return selList;
	}
	
	@Override
	public boolean setRowCountQuerySelections(ServletRequestQuery requestQuery) {
		// A global listener that handles the row-count selection itself takes precedence, and no
		// selections are built.
		if (globalDefaultListener != null && globalDefaultListener.setRowCountQuerySelections(requestQuery)) {
			return true;
		}
		
		List<Selection<?>> selList = buildSelections(requestQuery, false);
		if (selList == null) {
			return false;
		}
		
		// All selections are wrapped in a single tuple because the row-count query selects one
		// Selection; the raw Selection type lets the tuple be passed without a generic cast.
		Selection cqSel = requestQuery.getRowCountQueryHelper().getBuilder().tuple(selList.toArray(new Selection[selList.size()]));
		requestQuery.getRowCountQueryHelper().select(cqSel);
		return true;
	}
}
