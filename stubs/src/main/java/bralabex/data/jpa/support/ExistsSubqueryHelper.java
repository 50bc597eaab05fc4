/*
 * Replacement for the maker's bralabex.data.jpa.support.ExistsSubqueryHelper (the data module
 * cannot be had), written from its callers.
 */
package bralabex.data.jpa.support;

/**
 * The exists subquery over a one-to-many path of the root.
 */
public class ExistsSubqueryHelper<E> extends SubqueryHelper<Object, E> {

	public ExistsSubqueryHelper(CriteriaQueryHelper<?, ?> parent, String collectionPath, Boolean deletedFilterEnabled) {
		super(parent, collectionPath, deletedFilterEnabled);
	}
}
