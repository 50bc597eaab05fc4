/*
 * Replacement for the maker's bralabex.data.jpa.support.JunctionPredicateBuilder (the data module
 * cannot be had), written from its callers.
 */
package bralabex.data.jpa.support;

import java.util.Arrays;

import javax.persistence.criteria.From;
import javax.persistence.criteria.Predicate;

/**
 * Joins the predicates of its builders with AND or OR.
 */
public class JunctionPredicateBuilder implements PredicateBuilder {

	private final Predicate.BooleanOperator operator;

	private final PredicateBuilder[] builders;

	public JunctionPredicateBuilder(Predicate.BooleanOperator operator, PredicateBuilder[] builders) {
		this.operator = operator;
		this.builders = builders;
	}

	@Override
	public Predicate build(CriteriaQueryHelper<?, ?> helper, From<?, ?> from) {
		return CriteriaQueryHelper.junct(helper, from, Arrays.asList(builders), operator);
	}
}
