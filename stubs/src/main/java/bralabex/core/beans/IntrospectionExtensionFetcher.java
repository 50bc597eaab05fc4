/*
 * Replacement for the maker's bralabex.core.beans.IntrospectionExtensionFetcher (the core module
 * cannot be had), written from its callers.
 */
package bralabex.core.beans;

public interface IntrospectionExtensionFetcher {
	IntrospectionExtension fetch(Class<?> beanClass);
}
