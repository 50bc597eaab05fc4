/*
 * Gives callers one transactional service whose methods hand work to the DAO taken from the
 * injected ServiceRequirement. Write methods use the class-level read-write transaction on
 * "transactionManager". find, getRequirement and the readOnlyRun variants are read-only and use
 * SUPPORTS, so they join a caller's transaction or run without one. The run variants pass the same
 * requirement to caller-supplied actions, so several DAO calls can share one transaction.
 * setRequirement must be called before anything else.
 */
package bralabex.web.service.support;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

import bralabex.data.domain.UuidEntity;
import bralabex.web.DataNotFoundException;
import bralabex.web.service.CommonService;
import bralabex.web.service.ServiceAction;
import bralabex.web.service.ServiceRequirement;
import bralabex.web.service.ServiceReturningAction;

@Transactional("transactionManager")
@Service
public class CommonServiceImpl implements CommonService
{
  /**
   * The only collaborator; each data method reads getDao() from it on every call, so those methods
   * throw NullPointerException until it is injected.
   */
  private ServiceRequirement requirement;

  @Resource
  public void setRequirement(ServiceRequirement requirement)
  {
    this.requirement = requirement;
  }

  @Override
  @Transactional(value = "transactionManager", readOnly = true, propagation = Propagation.SUPPORTS)
  public ServiceRequirement getRequirement()
  {
    return requirement;
  }

  /**
   * The cast to T is unchecked, so a mismatched T fails with ClassCastException where the caller
   * assigns the result, not here. A null DAO result becomes DataNotFoundException, so this method
   * never returns null.
   */
  @SuppressWarnings("unchecked")
  @Override
  @Transactional(value = "transactionManager", readOnly = true, propagation = Propagation.SUPPORTS)
  public <T> T find(Class<?> entityClass, Serializable id)
  {
    T entity = (T) requirement.getDao().find(entityClass, id);
    if (entity == null)
    {
      throw new DataNotFoundException(entityClass, id);
    }
    return entity;
  }

  @Override
  public void persist(Object entity)
  {
    requirement.getDao().persist(entity);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T merge(Object entity)
  {
    return (T) requirement.getDao().merge(entity);
  }

  @Override
  public <T> T persistOrMerge(T entity)
  {
    return requirement.getDao().persistOrMerge(entity);
  }

  @Override
  public List<?> persistOrMerge2(Collection<?> entities)
  {
    return requirement.getDao().persistOrMerge2(entities);
  }

  @Override
  public Object[] persistOrMerge2(Object[] entities)
  {
    return requirement.getDao().persistOrMerge2(entities);
  }

  /**
   * Looks the entity up first so that a missing id is either reported or silently ignored,
   * depending on throwOnNotFound. The found entity must be a UuidEntity for the cast to succeed.
   */
  @Override
  public void removeById(Class<?> entityClass, Serializable id, boolean throwOnNotFound)
  {
    UuidEntity entity = (UuidEntity) requirement.getDao().find(entityClass, id);
    if (entity == null)
    {
      if (throwOnNotFound)
      {
        throw new DataNotFoundException(entityClass, id);
      }
      else
        return;
    }

    requirement.getDao().remove(entity);
  }

  @Override
  public void remove(Object singleOrMore)
  {
    requirement.getDao().remove(singleOrMore);
  }

  @Override
  public int removeSelection(String qlString, Object... paraValues)
  {
    return requirement.getDao().removeSelection(qlString, paraValues);
  }

  @Override
  public <T> T smartRemove(T entity)
  {
    return requirement.getDao().smartRemove(entity);
  }

  @Override
  public List<?> smartRemove2(Collection<?> entities)
  {
    return requirement.getDao().smartRemove2(entities);
  }

  @Override
  public <T> int deleteInBatchByIds(Class<?> entityClass, String[] ids)
  {
    return requirement.getDao().deleteInBatchByIds(entityClass, ids);
  }

  @Override
  public <T> int update(String qlString, Object... parameterValues)
  {
    return requirement.getDao().update(qlString, parameterValues);
  }

  @Override
  public int updateBySQL(String sql, Object... parameterValues)
  {
    return requirement.getDao().updateBySQL(sql, parameterValues);
  }

  /**
   * Assert.notNull throws IllegalArgumentException for a null action before any work starts. The
   * action's DAO calls run inside this method's read-write transaction, so they commit or roll
   * back together.
   */
  @Override
  public void run(ServiceAction action)
  {
    Assert.notNull(action);
    action.run(requirement);
  }

  @Override
  public Object run(ServiceReturningAction action)
  {
    Assert.notNull(action);
    return action.run(requirement);
  }

  /**
   * Same as run, but read-only with SUPPORTS: it joins an active transaction if there is one and
   * otherwise runs without a transaction of its own.
   */
  @Override
  @Transactional(value = "transactionManager", readOnly = true, propagation = Propagation.SUPPORTS)
  public void readOnlyRun(ServiceAction action)
  {
    Assert.notNull(action);
    action.run(requirement);
  }

  @Override
  @Transactional(value = "transactionManager", readOnly = true, propagation = Propagation.SUPPORTS)
  public Object readOnlyRun(ServiceReturningAction action)
  {
    Assert.notNull(action);
    return action.run(requirement);
  }

}
