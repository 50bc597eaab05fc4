/*
 * Replacement for the maker's bralabex.data.domain.VersionAware (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.domain;

/**
 * An entity with an optimistic-lock version.
 */
public interface VersionAware {
	Integer getVersion();
}
