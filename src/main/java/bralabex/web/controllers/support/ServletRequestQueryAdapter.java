/*
 * Boolean hooks answer false, meaning not handled, and object hooks answer null. The exceptions
 * are that the deleted filter is on, row counting runs only for paged queries, and a row-count
 * helper is always built.
 */
package bralabex.web.controllers.support;

import java.util.List;

import javax.persistence.Tuple;

import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.web.controllers.ServletRequestQuery;
import bralabex.web.controllers.ServletRequestQueryListener;

/**
 * Default implementation of all listener methods, so extended classes may override only the methods they need
 */
public abstract class ServletRequestQueryAdapter implements ServletRequestQueryListener
{
	@Override
	public void postPrepareRootQueryJoins(ServletRequestQuery requestQuery)
	{
		// do nothing
	}

	@Override
	public boolean parsePredicate(ServletRequestQuery requestQuery, String parameterName)
	{
		return false;
	}

	@Override
	public Boolean isDeletedFilterEnabled(ServletRequestQuery requestQuery, String oneToManyProperty)
	{
		return true;
	}

	@Override
	public boolean setRootQuerySelections(ServletRequestQuery requestQuery)
	{
		return false;
	}

	@Override
	public List<?> convertTuplesToRootEntities(ServletRequestQuery requestQuery, List<?> originalContent)
	{
		return null;
	}

	@Override
	public boolean shouldQueryRowCount(ServletRequestQuery requestQuery)
	{
		// Zero or negative pageRows means an unpaged query, so no count query is made.
		if(requestQuery.getPageRows() > 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public void postPrepareRowCountQueryJoins(ServletRequestQuery requestQuery)
	{
		// do nothing
	}

	/**
	 * Subclasses override this to change the result type of the helper that
	 * createRowCountQueryHelper builds.
	 */
	protected Class<?> getRowCountQueryResultClass()
	{
		return Tuple.class;
	}

	@Override
	public CriteriaQueryHelper<?, ?> createRowCountQueryHelper(ServletRequestQuery requestQuery)
	{
		// Builds a new helper on every call from the request's DAO and root entity class.
		return new CriteriaQueryHelper(requestQuery.getDao(), requestQuery.getRootEntityClass(), this.getRowCountQueryResultClass());
	}

	@Override
	public boolean setRowCountQueryPredicateBuilders(ServletRequestQuery requestQuery)
	{
		return false;
	}

	@Override
	public boolean setRowCountQuerySelections(ServletRequestQuery requestQuery)
	{
		return false;
	}
}
