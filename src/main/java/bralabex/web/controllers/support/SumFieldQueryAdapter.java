/*
 * Sums one field on the row-count query, optionally scaled by a constant factor and given an
 * alias.
 */
package bralabex.web.controllers.support;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Selection;

import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.web.controllers.ServletRequestQuery;

/*
 * 
 * 查询过程中会出现统计字段的情况
 * 
 * @param field : 要统计的字段(path)
 * @param alias : 别名
 * @param multiplicand : 应用在 field 上的乘法因子
 * 
 */
public class SumFieldQueryAdapter extends AbstractSumFieldQueryAdapter {
	
	private final String field;
	private final String alias;
	/**
	 * Null means the sum is used unscaled.
	 */
	private final Double multiplicand;
	
	public SumFieldQueryAdapter(final String field) {
		this(field, null, null);
	}
	public SumFieldQueryAdapter(final String field, final String alias) {
		this(field, alias, null);
	}
	public SumFieldQueryAdapter(final String field, final String alias, final Double multiplicand) {
		this.field = field;
		this.alias = alias;
		this.multiplicand = multiplicand;
	}
	
	@Override
	public List<Selection<?>> buildSelections(final ServletRequestQuery requestQuery, final boolean buildCountRoot) {
		CriteriaQueryHelper<?, ?> queryHelper = requestQuery.getRowCountQueryHelper();
		
		// Room for the optional count root and the single sum.
		List<Selection<?>> selections = new ArrayList<>(2);
		if (buildCountRoot) {
			selections.add(requestQuery.countRoot());
		}
		Selection<?> selection = doBuildSelection(queryHelper, this.field);
		// Wraps the sum in a criteria product. A factor of 0.01 on a sum of 2500 yields 25.0. This
		// relies on the selection built above being a numeric expression.
		if (this.multiplicand != null) {
			selection = queryHelper.getBuilder().prod((Expression<Number>) selection, this.multiplicand);
		}
		// The alias is applied last, so when scaled it names the product, not the raw sum.
		if (this.alias != null && this.alias != null) {
			selection.alias(this.alias);
		}
		selections.add(selection);
		
		return selections;
	}
	

}
