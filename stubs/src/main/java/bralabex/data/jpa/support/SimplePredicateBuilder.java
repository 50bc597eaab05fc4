/*
 * Replacement for the maker's bralabex.data.jpa.support.SimplePredicateBuilder (the data module
 * cannot be had), written from its callers.
 */
package bralabex.data.jpa.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

import org.springframework.core.convert.support.DefaultConversionService;

import bralabex.core.util.ZDateUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;

/**
 * One condition on a property path: <code>path op value</code>. A path that leads to an entity is
 * compared by its id.
 */
public class SimplePredicateBuilder implements PredicateBuilder {

	public enum Op {
		/** equal */
		EQ,
		/** not equal */
		NE,
		/** less than */
		LT,
		/** less than or equal */
		LE,
		/** greater than */
		GT,
		/** greater than or equal */
		GE,
		/** one of a list */
		IN,
		/** none of a list */
		NIN,
		/** like, with the value's own wildcards */
		LIKE,
		/** begins with */
		BEGIN,
		/** begins with */
		BG,
		/** does not begin with */
		NBEG,
		/** ends with */
		END,
		/** does not end with */
		NEND,
		/** contains */
		CONTAIN,
		/** does not contain */
		NCONTAIN,
		/** is null */
		NULL,
		/** is not null */
		NN
	}

	private final String path;

	private final Op op;

	private final Object value;

	public SimplePredicateBuilder(String path, Op op, Object value) {
		this.path = path;
		this.op = op;
		this.value = value;
	}

	/**
	 * @param exprWithOp "path" (equal) or "path@op", op being a name of {@link Op} in any case
	 * @return the builder, null when the value is empty
	 */
	public static SimplePredicateBuilder createIfArgsOk(String exprWithOp, Object value) {
		if (ZStringUtils.isEmpty(value)) {
			return null;
		}
		String[] parts = exprWithOp.split("@", 2);
		if (parts[0].trim().isEmpty()) {
			throw new IllegalArgumentException("no property path in [" + exprWithOp + "]");
		}
		Op op = parts.length < 2 ? Op.EQ : Op.valueOf(parts[1].trim().toUpperCase());
		return new SimplePredicateBuilder(parts[0].trim(), op, value);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Predicate build(CriteriaQueryHelper<?, ?> helper, From<?, ?> from) {
		CriteriaBuilder cb = helper.getBuilder();
		Path<?> p = CriteriaQueryHelper.resolvePath(from, path);
		if (UuidEntity.class.isAssignableFrom(p.getJavaType())) {
			p = p.get("id");
		}
		Class<?> type = p.getJavaType();
		Expression<String> s = p.as(String.class);
		switch (op) {
		case EQ:
			return cb.equal(p, convert(single(), type));
		case NE:
			return cb.notEqual(p, convert(single(), type));
		case LT:
			return cb.lessThan((Expression<Comparable>) p, (Comparable) convert(single(), type));
		case LE:
			return cb.lessThanOrEqualTo((Expression<Comparable>) p, (Comparable) convert(single(), type));
		case GT:
			return cb.greaterThan((Expression<Comparable>) p, (Comparable) convert(single(), type));
		case GE:
			return cb.greaterThanOrEqualTo((Expression<Comparable>) p, (Comparable) convert(single(), type));
		case IN:
			return p.in(list(type));
		case NIN:
			return cb.not(p.in(list(type)));
		case LIKE:
			return cb.like(s, single().toString());
		case BEGIN:
		case BG:
			return cb.like(s, single() + "%");
		case NBEG:
			return cb.notLike(s, single() + "%");
		case END:
			return cb.like(s, "%" + single());
		case NEND:
			return cb.notLike(s, "%" + single());
		case CONTAIN:
			return cb.like(s, "%" + single() + "%");
		case NCONTAIN:
			return cb.notLike(s, "%" + single() + "%");
		case NULL:
			return cb.isNull(p);
		default:
			return cb.isNotNull(p);
		}
	}

	private Object single() {
		return value instanceof Object[] ? ((Object[]) value)[0] : value;
	}

	/**
	 * @return the values of an array, a collection or a comma list
	 */
	private List<Object> list(Class<?> type) {
		Collection<?> values = value instanceof Object[] && ((Object[]) value).length > 1 ? Arrays.asList((Object[]) value)
				: value instanceof Collection ? (Collection<?>) value : Arrays.asList(ZStringUtils.split(String.valueOf(single())));
		List<Object> list = new ArrayList<>(values.size());
		for (Object v : values) {
			list.add(convert(v, type));
		}
		return list;
	}

	private static Object convert(Object v, Class<?> type) {
		if (v instanceof String && Date.class.isAssignableFrom(type)) {
			return ZDateUtils.parse((String) v);
		}
		return DefaultConversionService.getSharedInstance().convert(v, type);
	}

	@Override
	public String toString() {
		return path + "@" + op + "=" + value;
	}
}
