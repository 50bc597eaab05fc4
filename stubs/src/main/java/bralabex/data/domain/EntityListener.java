/*
 * Replacement for the maker's bralabex.data.domain.EntityListener (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.domain;

/**
 * The type of the JPA entity listeners that the application's beans give.
 */
public interface EntityListener {
}
