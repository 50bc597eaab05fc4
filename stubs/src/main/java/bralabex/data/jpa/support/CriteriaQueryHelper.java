/*
 * Replacement for the maker's bralabex.data.jpa.support.CriteriaQueryHelper (the data module
 * cannot be had), written from its callers over the JPA criteria API.
 */
package bralabex.data.jpa.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Fetch;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

import org.springframework.beans.BeanUtils;

import bralabex.core.util.ZStringUtils;
import bralabex.data.jpa.CommonDao;
import bralabex.data.util.Pagination;

/**
 * Builds and runs one criteria query over a root entity class: joins by property path, selections,
 * predicate builders, exists subqueries, orders and paging.
 *
 * @param <X> the root entity type
 * @param <R> the result type
 */
public class CriteriaQueryHelper<X, R> {

	/**
	 * The predicate builders of a query; an exists subquery is held as its
	 * {@link SubqueryPredicateBuilder}.
	 */
	public static class PredicateBuilders extends ArrayList<PredicateBuilder> {

		private static final long serialVersionUID = 1L;

		public void putIfAbsent(SubqueryHelper<?, ?> subqueryHelper) {
			if (!containsSubquery(subqueryHelper)) {
				add(new SubqueryPredicateBuilder(subqueryHelper));
			}
		}

		public boolean containsSubquery(SubqueryHelper<?, ?> subqueryHelper) {
			for (PredicateBuilder pb : this) {
				if (pb instanceof SubqueryPredicateBuilder && ((SubqueryPredicateBuilder) pb).getSubqueryHelper() == subqueryHelper) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Adds these builders to those of another query; each is built anew there.
		 */
		public void shallowCopyTo(CriteriaQueryHelper<?, ?> target, PredicateBuilders targetBuilders) {
			targetBuilders.addAll(this);
		}
	}

	protected final CommonDao dao;

	protected final EntityManager entityManager;

	protected final CriteriaBuilder builder;

	protected final Class<X> rootEntityClass;

	protected final CriteriaQuery<R> criteriaQuery;

	protected final Root<X> root;

	private final List<String> joinedPaths = new ArrayList<>();

	private final List<Order> orders = new ArrayList<>();

	private final PredicateBuilders predicateBuilders = new PredicateBuilders();

	private final Map<String, SubqueryHelper<?, ?>> subqueryMap = new LinkedHashMap<>();

	private Pagination pagination;

	public CriteriaQueryHelper(CommonDao dao, Class<X> rootEntityClass, Class<R> resultClass) {
		this.dao = dao;
		this.entityManager = dao.getEntityManager();
		this.builder = entityManager.getCriteriaBuilder();
		this.rootEntityClass = rootEntityClass;
		this.criteriaQuery = builder.createQuery(resultClass);
		this.root = criteriaQuery.from(rootEntityClass);
	}

	public Class<X> getRootEntityClass() {
		return rootEntityClass;
	}

	public CriteriaBuilder getBuilder() {
		return builder;
	}

	public CriteriaQuery<R> getCriteriaQuery() {
		return criteriaQuery;
	}

	public Root<X> getRoot() {
		return root;
	}

	public PredicateBuilders getPredicateBuilders() {
		return predicateBuilders;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public Map<String, SubqueryHelper<?, ?>> getSubqueryMap() {
		return subqueryMap;
	}

	public boolean hasSubquery() {
		return !subqueryMap.isEmpty();
	}

	public Iterable<String> getJoinedPaths() {
		return joinedPaths;
	}

	/**
	 * @return the path from the root, left-joining the associations on the way
	 */
	public Path<?> getPath(String path) {
		return resolvePath(root, path);
	}

	/**
	 * @return the path from <code>from</code>, left-joining the associations on the way (an
	 *         existing join or fetch of the same attribute is reused)
	 */
	public static Path<?> resolvePath(From<?, ?> from, String path) {
		String[] names = ZStringUtils.split(path, ".");
		From<?, ?> cur = from;
		for (int i = 0; i < names.length - 1; i++) {
			cur = joinStep(cur, names[i], false);
		}
		String leaf = names[names.length - 1];
		java.beans.PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(cur.getJavaType(), leaf);
		if (pd != null && Collection.class.isAssignableFrom(pd.getPropertyType())) {
			return joinStep(cur, leaf, false);
		}
		return cur.get(leaf);
	}

	private static From<?, ?> joinStep(From<?, ?> from, String name, boolean fetch) {
		for (Join<?, ?> j : from.getJoins()) {
			if (j.getAttribute().getName().equals(name)) {
				return j;
			}
		}
		for (Fetch<?, ?> f : from.getFetches()) {
			if (f.getAttribute().getName().equals(name)) {
				return (From<?, ?>) f;
			}
		}
		return fetch ? (From<?, ?>) from.fetch(name, JoinType.LEFT) : from.join(name, JoinType.LEFT);
	}

	public From<?, ?> join(String path) {
		return join(path, false);
	}

	/**
	 * Left-joins (or fetch-joins) each step of the path.
	 */
	public From<?, ?> join(String path, boolean fetch) {
		From<?, ?> cur = root;
		for (String name : ZStringUtils.split(path, ".")) {
			cur = joinStep(cur, name, fetch);
		}
		if (!joinedPaths.contains(path)) {
			joinedPaths.add(path);
		}
		return cur;
	}

	/**
	 * @param pathWithDirection e.g. "name@a" or "name@d"; no direction means ascending
	 */
	public Order newOrder(String pathWithDirection) {
		String[] parts = pathWithDirection.split("@", 2);
		boolean asc = parts.length < 2 || parts[1].trim().toLowerCase().startsWith("a");
		return newOrder(parts[0].trim(), asc);
	}

	public Order newOrder(String path, boolean asc) {
		Path<?> p = getPath(path);
		return asc ? builder.asc(p) : builder.desc(p);
	}

	public void selectRoot() {
		criteriaQuery.select(castSelection(root));
	}

	@SuppressWarnings("unchecked")
	private Selection<? extends R> castSelection(Selection<?> s) {
		return (Selection<? extends R>) s;
	}

	public void select(Selection<?> selection) {
		criteriaQuery.select(castSelection(selection));
	}

	public void multiselect(String[] paths) {
		List<Selection<?>> selections = new ArrayList<>(paths.length);
		for (String path : paths) {
			selections.add(getPath(path));
		}
		criteriaQuery.multiselect(selections);
	}

	public void multiselect(Selection<?> selection) {
		criteriaQuery.multiselect(selection);
	}

	public void multiselect(List<Selection<?>> selections) {
		criteriaQuery.multiselect(selections);
	}

	/**
	 * @return the count of the roots, distinct when a one-to-many is joined
	 */
	public Selection<?> countRoot(boolean distinctForOneToMany) {
		return distinctForOneToMany ? builder.countDistinct(root) : builder.count(root);
	}

	@SuppressWarnings("unchecked")
	public <N extends Number> Expression<N> sumField(String path, Class<N> type) {
		return builder.sum(getPath(path).as(type));
	}

	@SuppressWarnings("unchecked")
	public <N extends Number> Expression<N> sumFields(String[] paths, Class<N> type) {
		Expression<N> sum = getPath(paths[0]).as(type);
		for (int i = 1; i < paths.length; i++) {
			sum = builder.sum(sum, getPath(paths[i]).as(type));
		}
		return builder.sum(sum);
	}

	public Expression<Double> sumDoubleField(String path) {
		return sumField(path, Double.class);
	}

	public Expression<? extends Number> sumIntegerField(String path) {
		return builder.sumAsLong(getPath(path).as(Integer.class));
	}

	/**
	 * @return the exists subquery over the one-to-many path, one per path
	 */
	public ExistsSubqueryHelper<?> oneToManyExistsSubquery(String collectionPath, Boolean deletedFilterEnabled) {
		return (ExistsSubqueryHelper<?>) subqueryMap.computeIfAbsent(collectionPath,
				p -> new ExistsSubqueryHelper<>(this, p, deletedFilterEnabled));
	}

	/**
	 * @return the predicates of the builders joined by the operator (an empty AND is true)
	 */
	public Predicate junctPredicates(Predicate.BooleanOperator operator) {
		return junct(this, root, predicateBuilders, operator);
	}

	static Predicate junct(CriteriaQueryHelper<?, ?> helper, From<?, ?> from, List<PredicateBuilder> builders, Predicate.BooleanOperator operator) {
		List<Predicate> predicates = new ArrayList<>(builders.size());
		for (PredicateBuilder pb : builders) {
			Predicate p = pb.build(helper, from);
			if (p != null) {
				predicates.add(p);
			}
		}
		Predicate[] array = predicates.toArray(new Predicate[predicates.size()]);
		return operator == Predicate.BooleanOperator.OR && array.length > 0 ? helper.builder.or(array) : helper.builder.and(array);
	}

	public CriteriaQueryHelper<X, R> where(Predicate predicate) {
		criteriaQuery.where(predicate);
		return this;
	}

	public CriteriaQueryHelper<X, R> orderBy(List<Order> orders) {
		criteriaQuery.orderBy(orders);
		return this;
	}

	public CriteriaQueryHelper<X, R> paging(Pagination pagination) {
		this.pagination = pagination;
		return this;
	}

	protected TypedQuery<R> createQuery() {
		TypedQuery<R> q = entityManager.createQuery(criteriaQuery);
		if (pagination != null) {
			q.setFirstResult(pagination.getOffset()).setMaxResults(pagination.getLength());
		}
		return q;
	}

	public List<R> getResultList() {
		return createQuery().getResultList();
	}

	public R getSingleResult() {
		return createQuery().getSingleResult();
	}

	public org.hibernate.query.Query<?> getHibernateQuery() {
		return createQuery().unwrap(org.hibernate.query.Query.class);
	}
}
