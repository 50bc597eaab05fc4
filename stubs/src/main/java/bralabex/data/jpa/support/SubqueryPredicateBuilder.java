/*
 * Replacement for the maker's bralabex.data.jpa.support.SubqueryPredicateBuilder (the data module
 * cannot be had), written from its callers.
 */
package bralabex.data.jpa.support;

import javax.persistence.criteria.From;
import javax.persistence.criteria.Predicate;

/**
 * The exists predicate of a subquery, built in whichever query the builder is used.
 */
public class SubqueryPredicateBuilder implements PredicateBuilder {

	private final SubqueryHelper<?, ?> subqueryHelper;

	public SubqueryPredicateBuilder(SubqueryHelper<?, ?> subqueryHelper) {
		this.subqueryHelper = subqueryHelper;
	}

	public SubqueryHelper<?, ?> getSubqueryHelper() {
		return subqueryHelper;
	}

	@Override
	public Predicate build(CriteriaQueryHelper<?, ?> helper, From<?, ?> from) {
		SubqueryHelper<?, ?> sh = subqueryHelper.getParent() == helper ? subqueryHelper : subqueryHelper.copySubqueryFor(helper);
		return (Predicate) sh.where(sh.junctPredicates(Predicate.BooleanOperator.AND)).buildPredicate();
	}
}
