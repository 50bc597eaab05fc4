/*
 * Replacement for the maker's bralabex.data.jpa.support.ReadWriteDao (the data module cannot be
 * had), written from its callers over the JPA EntityManager.
 */
package bralabex.data.jpa.support;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.transaction.annotation.Transactional;

import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.SoftDeletable;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;

/**
 * Reads run in read-only transactions, which do not flush what the caller has changed but not yet
 * saved; writes run in read-write ones.
 */
@Transactional("transactionManager")
public class ReadWriteDao implements CommonDao {

	protected EntityManager entityManager;

	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public EntityManager getEntityManager() {
		return entityManager;
	}

	protected Query createQuery(String ql, Object... params) {
		Query q = entityManager.createQuery(ql);
		for (int i = 0; params != null && i < params.length; i++) {
			q.setParameter(i + 1, params[i]);
		}
		return q;
	}

	@Transactional(value = "transactionManager", readOnly = true)
	@Override
	@SuppressWarnings("unchecked")
	public <T> T find(Class<?> entityClass, Serializable id) {
		return id == null ? null : (T) entityManager.find(entityClass, id);
	}

	@Override
	public <T> List<T> findByIds(Class<?> entityClass, String commaIds) {
		return findByIds(entityClass, ZStringUtils.split(commaIds));
	}

	@Override
	public <T> List<T> findByIds(Class<?> entityClass, String[] ids) {
		return findByIds(entityClass, ids == null ? null : Arrays.asList(ids));
	}

	@Transactional(value = "transactionManager", readOnly = true)
	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> findByIds(Class<?> entityClass, Collection<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<>();
		}
		return createQuery("from " + entityClass.getName() + " x where x.id in ?1", new ArrayList<>(ids)).getResultList();
	}

	@Transactional(value = "transactionManager", readOnly = true)
	@Override
	@SuppressWarnings("unchecked")
	public <T> T findFirstByProperty(Class<?> entityClass, String property, Object value) {
		List<?> list = createQuery("from " + entityClass.getName() + " x where x." + property + " = ?1", value).setMaxResults(1).getResultList();
		return list.isEmpty() ? null : (T) list.get(0);
	}

	@Transactional(value = "transactionManager", readOnly = true)
	@Override
	@SuppressWarnings("unchecked")
	public <T> T findFirst(Class<T> resultClass, String ql, Object... params) {
		List<?> list = createQuery(ql, params).setMaxResults(1).getResultList();
		return list.isEmpty() ? null : (T) list.get(0);
	}

	@Transactional(value = "transactionManager", readOnly = true)
	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Class<T> resultClass, String ql, Object... params) {
		return createQuery(ql, params).getResultList();
	}

	@Transactional(value = "transactionManager", readOnly = true)
	@Override
	public long getSingleLong(String ql, Object... params) {
		Object r = createQuery(ql, params).getSingleResult();
		return r == null ? 0L : ((Number) r).longValue();
	}

	@Override
	public void persist(Object entity) {
		entityManager.persist(entity);
	}

	@Override
	public <T> T merge(T entity) {
		return entityManager.merge(entity);
	}

	@Override
	public <T> T persistOrMerge(T entity) {
		if (entity instanceof UuidEntity && ((UuidEntity) entity).isNew()) {
			entityManager.persist(entity);
			return entity;
		}
		return entityManager.merge(entity);
	}

	@Override
	public List<?> persistOrMerge2(Collection<?> entities) {
		List<Object> list = new ArrayList<>(entities.size());
		for (Object e : entities) {
			list.add(persistOrMerge(e));
		}
		return list;
	}

	@Override
	public Object[] persistOrMerge2(Object[] entities) {
		return persistOrMerge2(Arrays.asList(entities)).toArray();
	}

	@Override
	public void remove(Object singleOrMore) {
		Collection<?> entities = singleOrMore instanceof Collection ? (Collection<?>) singleOrMore : Collections.singleton(singleOrMore);
		for (Object e : entities) {
			entityManager.remove(entityManager.contains(e) ? e : entityManager.merge(e));
		}
	}

	@Override
	public int removeSelection(String ql, Object... params) {
		List<?> list = createQuery(ql, params).getResultList();
		remove(list);
		return list.size();
	}

	@Override
	public <T> T smartRemove(T entity) {
		if (entity instanceof SoftDeletable) {
			((SoftDeletable) entity).setDeleted(Boolean.TRUE);
			return entityManager.merge(entity);
		}
		remove(entity);
		return entity;
	}

	@Override
	public List<?> smartRemove2(Collection<?> entities) {
		List<Object> list = new ArrayList<>(entities.size());
		for (Object e : entities) {
			list.add(smartRemove(e));
		}
		return list;
	}

	@Override
	public int deleteInBatchByIds(Class<?> entityClass, String[] ids) {
		if (ids == null || ids.length == 0) {
			return 0;
		}
		return createQuery("delete from " + entityClass.getName() + " x where x.id in ?1", Arrays.asList(ids)).executeUpdate();
	}

	@Override
	public int update(String ql, Object... params) {
		return createQuery(ql, params).executeUpdate();
	}

	@Override
	public int updateBySQL(String sql, Object... params) {
		Query q = entityManager.createNativeQuery(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			q.setParameter(i + 1, params[i]);
		}
		return q.executeUpdate();
	}
}
