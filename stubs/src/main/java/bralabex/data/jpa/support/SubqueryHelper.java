/*
 * Replacement for the maker's bralabex.data.jpa.support.SubqueryHelper (the data module cannot be
 * had), written from its callers.
 */
package bralabex.data.jpa.support;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import bralabex.data.domain.SoftDeletable;

/**
 * A subquery over the elements of a one-to-many path of its parent query's root, correlated to
 * that root; its predicate builders start at the element.
 *
 * @param <P> the parent query's root type
 * @param <E> the element type
 */
public class SubqueryHelper<P, E> {

	protected final CriteriaQueryHelper<?, ?> parent;

	protected final String collectionPath;

	protected final Boolean deletedFilterEnabled;

	private final CriteriaQueryHelper.PredicateBuilders predicateBuilders = new CriteriaQueryHelper.PredicateBuilders();

	private boolean conjunctToParentQuery = true;

	private Subquery<Integer> subquery;

	private Root<?> subRoot;

	private From<?, ?> element;

	public SubqueryHelper(CriteriaQueryHelper<?, ?> parent, String collectionPath, Boolean deletedFilterEnabled) {
		this.parent = parent;
		this.collectionPath = collectionPath;
		this.deletedFilterEnabled = deletedFilterEnabled;
	}

	public CriteriaQueryHelper<?, ?> getParent() {
		return parent;
	}

	public CriteriaQueryHelper.PredicateBuilders getPredicateBuilders() {
		return predicateBuilders;
	}

	public void setConjunctToParentQuery(boolean conjunctToParentQuery) {
		this.conjunctToParentQuery = conjunctToParentQuery;
	}

	public boolean getConjunctToParentQuery() {
		return conjunctToParentQuery;
	}

	/**
	 * @return whether the subquery has a condition
	 */
	public boolean isAvailable() {
		return !predicateBuilders.isEmpty();
	}

	protected void ensureSubquery() {
		if (subquery == null) {
			subquery = parent.getCriteriaQuery().subquery(Integer.class);
			subRoot = subquery.from(parent.getRoot().getJavaType());
			From<?, ?> from = subRoot;
			for (String name : collectionPath.split("\\.")) {
				from = from.join(name);
			}
			element = from;
			subquery.select(parent.getBuilder().literal(1));
		}
	}

	public From<?, ?> getElement() {
		ensureSubquery();
		return element;
	}

	/**
	 * @return the predicate builders joined by the operator; their property paths start at the
	 *         element
	 */
	public Predicate junctPredicates(Predicate.BooleanOperator operator) {
		return CriteriaQueryHelper.junct(parent, getElement(), predicateBuilders, operator);
	}

	/**
	 * Sets the subquery's restriction: the element belongs to the parent's root, is not marked
	 * deleted (unless the filter is off) and meets the predicate.
	 */
	public SubqueryHelper<P, E> where(Predicate predicate) {
		ensureSubquery();
		CriteriaBuilder cb = parent.getBuilder();
		Predicate p = cb.and(cb.equal(subRoot, parent.getRoot()), predicate);
		if (!Boolean.FALSE.equals(deletedFilterEnabled) && SoftDeletable.class.isAssignableFrom(element.getJavaType())) {
			p = cb.and(p, cb.or(cb.isNull(element.get("deleted")), cb.isFalse(element.get("deleted"))));
		}
		subquery.where(p);
		return this;
	}

	public Expression<Boolean> buildPredicate() {
		ensureSubquery();
		return parent.getBuilder().exists(subquery);
	}

	/**
	 * @return a subquery of the same path and predicate builders, for another parent query
	 */
	public SubqueryHelper<?, ?> copySubqueryFor(CriteriaQueryHelper<?, ?> otherParent) {
		SubqueryHelper<?, ?> copy = new SubqueryHelper<>(otherParent, collectionPath, deletedFilterEnabled);
		copy.predicateBuilders.addAll(predicateBuilders);
		copy.conjunctToParentQuery = conjunctToParentQuery;
		return copy;
	}
}
