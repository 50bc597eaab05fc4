/*
 * Replacement for the maker's bralabex.data.jpa.support.PredicateBuilder (the data module cannot
 * be had), written from its callers.
 */
package bralabex.data.jpa.support;

import java.util.List;

import javax.persistence.criteria.From;
import javax.persistence.criteria.Predicate;

/**
 * Builds a predicate of a criteria query when the query is built, so that one builder serves the
 * query and its row count query.
 */
public interface PredicateBuilder {

	/**
	 * @param helper the query that the predicate is for
	 * @param from where the builder's property paths start
	 * @return the predicate, null for none
	 */
	Predicate build(CriteriaQueryHelper<?, ?> helper, From<?, ?> from);

	static PredicateBuilder or(List<PredicateBuilder> builders) {
		return new JunctionPredicateBuilder(Predicate.BooleanOperator.OR, builders.toArray(new PredicateBuilder[builders.size()]));
	}
}
