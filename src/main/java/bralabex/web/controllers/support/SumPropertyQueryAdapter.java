/*
 * Builds the selections of the row-count query. They are the root count when requested, then the
 * selection for property from the inherited doBuildSelection. That selection is multiplied by
 * multiplicand when one is given and aliased when an alias is set.
 */
package bralabex.web.controllers.support;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Selection;

import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.web.controllers.ServletRequestQuery;

/**
 * 求 property 的 SUM(property) 值，可再乘以 multiplicand，并起个别名 alias
 */
public class SumPropertyQueryAdapter extends AbstractSumPropertyQueryAdapter
{
	private final String property;
	private final String alias;
	private final Double multiplicand;

	/**
	 * @param property 要求和的属性名
	 */
	public SumPropertyQueryAdapter(String property)
	{
		this(property, null, null);
	}

	/**
	 * @param alias 查询结果投影别名
	 */
	public SumPropertyQueryAdapter(String property, String alias)
	{
		this(property, alias, null);
	}

	/**
	 * @param multiplicand 求和结果要乘以的数，为 null 时不相乘
	 */
	public SumPropertyQueryAdapter(String property, String alias, Double multiplicand)
	{
		this.property = property;
		this.alias = alias;
		this.multiplicand = multiplicand;
	}

	@Override
	public List<Selection<?>> buildSelections(ServletRequestQuery requestQuery, boolean buildCountRoot)
	{
		// The row-count helper is used so that the multiplication below comes from the same
		// criteria builder as that query.
		CriteriaQueryHelper<?, ?> queryHelper = requestQuery.getRowCountQueryHelper();

		// Holds at most two entries: the optional count and the one sum selection.
		List<Selection<?>> selections = new ArrayList<>(2);
		if(buildCountRoot)
		{
			selections.add(requestQuery.countRoot());
		}

		Selection<?> selection = this.doBuildSelection(queryHelper, property);
		if(multiplicand != null)
		{
			// The cast treats the built selection as a numeric expression. With multiplicand 0.01
			// the selection becomes SUM(property) * 0.01.
			@SuppressWarnings("unchecked")
			Expression<Number> expression = (Expression<Number>) selection;
			selection = queryHelper.getBuilder().prod(expression, multiplicand);
		}

		// The alias is applied after any multiplication, so it names the product rather than the
		// raw sum.
		if (alias != null && alias != null)
		{
			selection.alias(alias);
		}

		selections.add(selection);

		return selections;
	}
}
