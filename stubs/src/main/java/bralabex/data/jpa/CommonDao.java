/*
 * Replacement for the maker's bralabex.data.jpa.CommonDao (the data module cannot be had),
 * written from its callers. JPQL takes its values as positional parameters ?1, ?2, ...
 */
package bralabex.data.jpa;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

public interface CommonDao {

	EntityManager getEntityManager();

	<T> T find(Class<?> entityClass, Serializable id);

	/** @param commaIds ids joined by commas; null or empty gives an empty list */
	<T> List<T> findByIds(Class<?> entityClass, String commaIds);

	<T> List<T> findByIds(Class<?> entityClass, String[] ids);

	<T> List<T> findByIds(Class<?> entityClass, Collection<String> ids);

	<T> T findFirstByProperty(Class<?> entityClass, String property, Object value);

	<T> T findFirst(Class<T> resultClass, String ql, Object... params);

	<T> List<T> findAll(Class<T> resultClass, String ql, Object... params);

	long getSingleLong(String ql, Object... params);

	void persist(Object entity);

	<T> T merge(T entity);

	/** persists a new entity, merges any other */
	<T> T persistOrMerge(T entity);

	List<?> persistOrMerge2(Collection<?> entities);

	Object[] persistOrMerge2(Object[] entities);

	/** removes one entity or each of a collection of them */
	void remove(Object singleOrMore);

	/** removes each entity that the query selects */
	int removeSelection(String ql, Object... params);

	/** marks a SoftDeletable deleted, removes any other entity */
	<T> T smartRemove(T entity);

	List<?> smartRemove2(Collection<?> entities);

	int deleteInBatchByIds(Class<?> entityClass, String[] ids);

	int update(String ql, Object... params);

	int updateBySQL(String sql, Object... params);
}
