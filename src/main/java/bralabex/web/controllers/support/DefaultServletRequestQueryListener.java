/*
 * Query listener that asks the global default listener from ServletRequestQuery first and falls
 * back to ServletRequestQueryAdapter. Void hooks run both, global first. Boolean hooks return true
 * as soon as the global listener does, and otherwise use the superclass. Object-returning hooks
 * use the global result when it is non-null, and otherwise the superclass result.
 */
package bralabex.web.controllers.support;

import java.util.List;

import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.web.controllers.ServletRequestQuery;
import bralabex.web.controllers.ServletRequestQueryListener;

public class DefaultServletRequestQueryListener extends ServletRequestQueryAdapter
{
	/**
	 * Captured once in the constructor, so this instance keeps the listener it saw then. When it
	 * is null, behavior is exactly that of the adapter.
	 */
	protected ServletRequestQueryListener globalDefaultListener;

	public DefaultServletRequestQueryListener()
	{
		this.globalDefaultListener = ServletRequestQuery.getGlobalDefaultListener();
	}

	@Override
	public void postPrepareRootQueryJoins(ServletRequestQuery requestQuery)
	{
		if(globalDefaultListener != null)
		{
			globalDefaultListener.postPrepareRootQueryJoins(requestQuery);
		}

		super.postPrepareRootQueryJoins(requestQuery);
	}

	@Override
	public boolean parsePredicate(ServletRequestQuery requestQuery, String parameterName)
	{
		if(globalDefaultListener != null && globalDefaultListener.parsePredicate(requestQuery, parameterName))
		{
			return true;
		}

		return super.parsePredicate(requestQuery, parameterName);
	}

	/**
	 * A non-null Boolean from the global listener is final, so Boolean.FALSE there turns the
	 * filter off. Null defers to the superclass, which answers true.
	 */
	@Override
	public Boolean isDeletedFilterEnabled(ServletRequestQuery requestQuery, String oneToManyProperty)
	{
		if(globalDefaultListener != null)
		{
			Boolean enabled = globalDefaultListener.isDeletedFilterEnabled(requestQuery, oneToManyProperty);
			if(enabled != null)
			{
				return enabled;
			}
		}

		return super.isDeletedFilterEnabled(requestQuery, oneToManyProperty);
	}

	@Override
	public boolean setRootQuerySelections(ServletRequestQuery requestQuery)
	{
		if(globalDefaultListener != null && globalDefaultListener.setRootQuerySelections(requestQuery))
		{
			return true;
		}

		return super.setRootQuerySelections(requestQuery);
	}

	/**
	 * The superclass returns null, so a null from both means no conversion was supplied.
	 */
	@Override
	public List<?> convertTuplesToRootEntities(ServletRequestQuery requestQuery, List<?> originalContent)
	{
		if(globalDefaultListener != null)
		{
			List<?> list = globalDefaultListener.convertTuplesToRootEntities(requestQuery, originalContent);
			if(list != null)
			{
				return list;
			}
		}

		return super.convertTuplesToRootEntities(requestQuery, originalContent);
	}

	/**
	 * A false from the global listener does not suppress counting, because the superclass still
	 * counts whenever pageRows is greater than 0. The global listener can force a count but cannot
	 * prevent one.
	 */
	@Override
	public boolean shouldQueryRowCount(ServletRequestQuery requestQuery)
	{
		if(globalDefaultListener != null && globalDefaultListener.shouldQueryRowCount(requestQuery))
		{
			return true;
		}

		return super.shouldQueryRowCount(requestQuery);
	}

	@Override
	public void postPrepareRowCountQueryJoins(ServletRequestQuery requestQuery)
	{
		if(globalDefaultListener != null)
		{
			globalDefaultListener.postPrepareRowCountQueryJoins(requestQuery);
		}

		super.postPrepareRowCountQueryJoins(requestQuery);
	}

	/**
	 * Falls back to a newly built CriteriaQueryHelper from the superclass whenever the global
	 * listener returns null.
	 */
	@Override
	public CriteriaQueryHelper<?, ?> createRowCountQueryHelper(ServletRequestQuery requestQuery)
	{
		if(globalDefaultListener != null)
		{
			CriteriaQueryHelper<?, ?> helper = globalDefaultListener.createRowCountQueryHelper(requestQuery);
			if(helper != null)
			{
				return helper;
			}
		}

		return super.createRowCountQueryHelper(requestQuery);
	}

	@Override
	public boolean setRowCountQueryPredicateBuilders(ServletRequestQuery requestQuery)
	{
		if(globalDefaultListener != null && globalDefaultListener.setRowCountQueryPredicateBuilders(requestQuery))
		{
			return true;
		}

		return super.setRowCountQueryPredicateBuilders(requestQuery);
	}

	@Override
	public boolean setRowCountQuerySelections(ServletRequestQuery requestQuery)
	{
		if(globalDefaultListener != null && globalDefaultListener.setRowCountQuerySelections(requestQuery))
		{
			return true;
		}

		return super.setRowCountQuerySelections(requestQuery);
	}
}
