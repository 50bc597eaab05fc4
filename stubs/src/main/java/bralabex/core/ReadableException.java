/*
 * Replacement for the maker's bralabex.core.ReadableException (the core module cannot be had),
 * written from its callers.
 */
package bralabex.core;

/**
 * An exception whose message may be shown to a user as it stands.
 */
public interface ReadableException {
	String getReadableMessage();
}
