package bralabex.web.service.support;

import bralabex.web.service.ServiceAction;

/**
 * A recyclable instance of {@link ServiceAction}
 * <p>
 * 所谓recyclable, 即向该对象里传入 context，当使用完了之后，自行回收。
 * 
 * @param <T> typeof the context you want to put in the action.
 */
public abstract class RecyclableServiceAction<T> implements ServiceAction
{
  /** caller set, and recycler reset */
  public T context;

}
