/*
 * Replacement for the maker's bralabex.data.UserFetcher (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data;

/**
 * Gives the user of the current request.
 */
public interface UserFetcher<U> {
	/**
	 * @param throwOnNotFound whether a missing user throws rather than gives null
	 */
	U getCurrentUser(boolean throwOnNotFound);
}
