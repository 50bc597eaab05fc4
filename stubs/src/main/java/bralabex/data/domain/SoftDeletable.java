/*
 * Replacement for the maker's bralabex.data.domain.SoftDeletable (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.domain;

/**
 * An entity that is marked deleted (its property <code>deleted</code>) rather than removed.
 */
public interface SoftDeletable {
	Boolean getDeleted();

	void setDeleted(Boolean deleted);
}
