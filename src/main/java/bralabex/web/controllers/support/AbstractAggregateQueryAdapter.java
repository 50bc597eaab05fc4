package bralabex.web.controllers.support;

import java.util.List;

import javax.persistence.criteria.Selection;

import bralabex.web.controllers.ServletRequestQuery;

/**
 * <p>
 * The base class of specific {@link ServletRequestQueryListener}s. 
 * </p>
 *  
 */
public abstract class AbstractAggregateQueryAdapter extends DefaultServletRequestQueryListener {
	
	/**
	 * @param requestQuery
	 * @param rowCountQueryMode
	 * @return
	 */
	public abstract List<Selection<?>> buildSelections(ServletRequestQuery requestQuery,boolean rowCountQueryMode);

}
