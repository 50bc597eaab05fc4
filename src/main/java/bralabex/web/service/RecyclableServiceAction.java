/*
 * Abstract service action that carries a public, generically typed context field for its
 * subclasses.
 */
package bralabex.web.service;

import bralabex.web.service.ServiceAction;

/**
 * 可回收的业务行为
 */
public abstract class RecyclableServiceAction<T> implements ServiceAction {
    public T context;

}
