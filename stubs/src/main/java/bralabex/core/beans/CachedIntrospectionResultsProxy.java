/*
 * Replacement for the maker's bralabex.core.beans.CachedIntrospectionResultsProxy (the core
 * module cannot be had), written from its callers over Spring's BeanUtils.
 */
package bralabex.core.beans;

import java.beans.PropertyDescriptor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.context.ApplicationContext;

import bralabex.core.context.ZSpringApplicationListener;

public class CachedIntrospectionResultsProxy {

	private static final Map<Class<?>, CachedIntrospectionResultsProxy> cache = new ConcurrentHashMap<>();

	private final Class<?> beanClass;

	private final PropertyDescriptor[] propertyDescriptors;

	private CachedIntrospectionResultsProxy(Class<?> beanClass) {
		this.beanClass = beanClass;
		this.propertyDescriptors = BeanUtils.getPropertyDescriptors(beanClass);
	}

	public static CachedIntrospectionResultsProxy forClass(Class<?> beanClass) {
		return cache.computeIfAbsent(beanClass, CachedIntrospectionResultsProxy::new);
	}

	public static PropertyDescriptor getPropertyDescriptor(Class<?> beanClass, String name, boolean required) {
		return forClass(beanClass).getPropertyDescriptor(name, required);
	}

	/**
	 * @return the extension that the application's {@link IntrospectionExtensionFetcher} bean gives
	 *         for the class, null when there is none
	 */
	public static IntrospectionExtension getExtension(Class<?> beanClass) {
		ApplicationContext context = ZSpringApplicationListener.getContext();
		IntrospectionExtensionFetcher fetcher = context == null ? null : ZBeanUtils.findBean(context, IntrospectionExtensionFetcher.class);
		return fetcher == null ? null : fetcher.fetch(beanClass);
	}

	public Class<?> getBeanClass() {
		return beanClass;
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		return propertyDescriptors;
	}

	public PropertyDescriptor getPropertyDescriptor(String name, boolean required) {
		for (PropertyDescriptor pd : propertyDescriptors) {
			if (pd.getName().equals(name)) {
				return pd;
			}
		}
		if (required) {
			throw new IllegalArgumentException("no property [" + name + "] in " + beanClass.getName());
		}
		return null;
	}

	public Object getPropertyValue(Object bean, String property) {
		return PropertyAccessorFactory.forBeanPropertyAccess(bean).getPropertyValue(property);
	}
}
