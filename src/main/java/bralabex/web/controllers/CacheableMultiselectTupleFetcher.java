/*
 * Builds a MultiselectTuple per root class and property path, cached in the local "reflect" cache
 * keyed by class name and path.
 */
package bralabex.web.controllers;

import org.springframework.cache.annotation.Cacheable;

public class CacheableMultiselectTupleFetcher {

	@Cacheable(cacheManager = "localCacheManager", value = "reflect", key = "'MultiselectTuple@' + #p0.name + '@' + #p1")
	public ServletRequestQuery.MultiselectTuple get(Class<?> rootEntityClass, String propertyPath) {
		return new ServletRequestQuery.MultiselectTuple(rootEntityClass, propertyPath);
	}
}
