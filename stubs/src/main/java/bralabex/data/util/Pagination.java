/*
 * Replacement for the maker's bralabex.data.util.Pagination (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.util;

public interface Pagination {
	/** @return the index of the first row */
	int getOffset();

	/** @return the most rows */
	int getLength();
}
