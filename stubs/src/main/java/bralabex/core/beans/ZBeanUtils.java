/*
 * Replacement for the maker's bralabex.core.beans.ZBeanUtils (the core module cannot be had),
 * written from its callers.
 */
package bralabex.core.beans;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

public abstract class ZBeanUtils {

	/**
	 * @return the single bean of the type, null when there is none
	 */
	public static <T> T findBean(ApplicationContext context, Class<T> type) {
		try {
			return context.getBean(type);
		} catch (NoSuchBeanDefinitionException e) {
			return null;
		}
	}

	/**
	 * @return the application's constants: a map whose values are read from the environment
	 */
	public static Map<String, ?> getConstants(ApplicationContext context) {
		return new AbstractMap<String, Object>() {
			@Override
			public Object get(Object key) {
				return context.getEnvironment().getProperty((String) key);
			}

			@Override
			public Set<Entry<String, Object>> entrySet() {
				return Collections.emptySet();
			}
		};
	}
}
