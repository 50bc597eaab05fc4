/*
 * Replacement for the maker's bralabex.core.util.Filter (the core module cannot be had),
 * written from its callers.
 */
package bralabex.core.util;

public interface Filter<T> {
	boolean isAcceptable(T t);
}
