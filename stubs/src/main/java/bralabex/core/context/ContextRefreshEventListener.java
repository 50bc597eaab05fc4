/*
 * Replacement for the maker's bralabex.core.context.ContextRefreshEventListener (the core module
 * cannot be had), written from its callers.
 */
package bralabex.core.context;

import org.springframework.context.ApplicationContext;

public interface ContextRefreshEventListener {
	void postContextRefresh(ApplicationContext context);
}
