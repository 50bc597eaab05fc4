/*
 * Sums several fields of the row-count query in one call, giving each an alias by position when
 * one is supplied.
 */
package bralabex.web.controllers.support;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.Selection;

import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.web.controllers.ServletRequestQuery;

/*
 * 
 * 查询过程中会出现多个统计字段的情况
 * 
 */
public class CompoundSumFieldQueryAdapter extends AbstractSumFieldQueryAdapter {
	
	/**
	 * Kept as passed, without copying, so later changes to the caller's arrays show up here.
	 */
	private final String[] fields;
	/**
	 * Parallel to fields. A null array means no aliases; a null entry leaves only that field
	 * unaliased.
	 */
	private final String[] aliases;
	
	public CompoundSumFieldQueryAdapter(final String[] fields) {
		this(fields, null);
	}
	public CompoundSumFieldQueryAdapter(final String[] fields, final String[] aliases) {
		// Rejects null or empty fields, and aliases whose length differs from fields.
		if (fields == null || fields.length == 0) {
			throw new IllegalArgumentException("[fields] can not be empty");
		}
		if (aliases != null && fields.length != aliases.length) {
			throw new IllegalArgumentException("the length of the [fields] must be equal to [aliases]");
		}
		this.fields = fields;
		this.aliases = aliases;
	}
	
	@Override
	public List<Selection<?>> buildSelections(final ServletRequestQuery requestQuery, final boolean buildCountRoot) {
		CriteriaQueryHelper<?, ?> queryHelper = requestQuery.getRowCountQueryHelper();
		
		// Capacity allows for the optional count root plus one sum per field.
		List<Selection<?>> selections = new ArrayList<>(1 + this.fields.length);
		if (buildCountRoot) {
			selections.add(requestQuery.countRoot());
		}
		
		// For example, fields {"amount","qty"}, aliases {"total",null} and buildCountRoot true
		// give [count, sum(amount) as total, sum(qty)].
		for (int i = 0; i < this.fields.length; i++) {
			Selection<?> selection = doBuildSelection(queryHelper, this.fields[i]);
			if (this.aliases != null && this.aliases[i] != null) {
				selection.alias(this.aliases[i]);
			}
			selections.add(selection);
		}
		
		return selections;
	}

}
