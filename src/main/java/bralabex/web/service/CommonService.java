/*
 * Declares the basic data access that services rely on: find, persist, merge, remove, and bulk
 * update by QL or SQL. The run methods execute caller code inside a transaction so that a group of
 * calls forms one atomic unit. Actions given to run or readOnlyRun receive a ServiceRequirement,
 * which bundles the DAOs and other collaborators they need for that work.
 */
package bralabex.web.service;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * 
 * 主要是提供数据库访问的一些最基本的接口。
 * 
 */
public interface CommonService {
	
	/**
	 * Returns the bundle of DAOs, conversion service, application context, workflow factory and
	 * user fetcher.
	 */
	public ServiceRequirement getRequirement();
	
	/**
	 * 查找一个已存在的对象。
	 * 
	 * @param objectClass
	 * @param objectId
	 * @return
	 */
	public <T> T find(Class<?> objectClass, Serializable objectId);
	
	/**
	 * 持久化一个对象
	 * @param object
	 */
	public void persist(Object object);
	
	/**
	 * Merge 一个对象
	 * @param object
	 */
	public <T> T merge(Object object);
	
	/**
	 * Persist 或者 Merge 一个对象
	 * @param object
	 */
	public <T> T persistOrMerge(T object);
	
	/**
	 * Collection form of persistOrMerge, which returns a List.
	 */
	public List<?> persistOrMerge2(Collection<?> objects);
	
	/**
	 * Array form of persistOrMerge, which returns an array.
	 */
	public Object[] persistOrMerge2(Object[] objects);
	
	/**
	 * 删除指定的对象
	 * @param entityClass
	 * @param key
	 * @param ignoreNotExists
	 */
	public void removeById(Class<?> entityClass, Serializable key, boolean ignoreNotExists);
	
	/**
	 * 删除指定的对象。
	 * @param target
	 */
	public void remove(final Object target);
	
	/**
	 * 根据查询ＱＬ语句，删除一批数据
	 * 
	 * @param ql
	 * @param parameters
	 * @return
	 */
	public int removeSelection(String ql, Object... parameters);
	
	/**
	 * 智能化删除操作，会扫描该对象中的级联关系，如果有级联对象，则将被级联的对象置为null，以解除依赖关系。
	 * WARNING: ONLY FOR ONE-TO-MANY
	 * 
	 * @param target
	 */
	public <T> T smartRemove(final T target);
	
	/**
	 * Collection form of smartRemove, which returns a List.
	 */
	public List<?> smartRemove2(final Collection<?> objects);
	
	/**
	 * 按 id 批量删除对象。
	 * 
	 * @param objectClass
	 * @param ids
	 * @return
	 */
	public <T> int deleteInBatchByIds(final Class<?> objectClass, final String[] ids);
	
	/**
	 * 提供一个对象的更新操作。
	 * 
	 * @param jpql
	 * @param parameters
	 * @return
	 */
	public <T> int update(String jpql, Object... parameters);
	
	/**
	 * 提供一个对象的更新操作。
	 * 
	 * @param sql
	 * @param parameters
	 * @return
	 */
	public int updateBySQL(String sql, Object... parameters);
	
	/**
	 * 运行代码，只是增加了事务支持，使得原子操作。
	 */
	public void run(ServiceAction action);
	
	/**
	 * 运行代码，只是增加了事务支持，使得原子操作。
	 */
	public Object run(ServiceReturningAction action);
	
	/**
	 * Counterpart of run that takes the same action types.
	 */
	public void readOnlyRun(ServiceAction action);
	
	public Object readOnlyRun(ServiceReturningAction action);
	
}
