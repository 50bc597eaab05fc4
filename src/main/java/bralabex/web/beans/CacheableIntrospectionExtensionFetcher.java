/*
 * Builds a bean class's introspection extension from its annotated properties and caches the
 * result per class name in the "reflect" cache.
 */
package bralabex.web.beans;

import org.springframework.cache.annotation.Cacheable;

import bralabex.core.beans.IntrospectionExtension;
import bralabex.core.beans.IntrospectionExtensionFetcher;

public class CacheableIntrospectionExtensionFetcher implements IntrospectionExtensionFetcher {

	/**
	 * The key uses only the class name, so same-named classes from different class loaders would
	 * share one entry.
	 */
	@Cacheable(value = "reflect", key = "'IntrospectionExtension@' + #p0.name")
	@Override
	public IntrospectionExtension fetch(Class<?> beanClass) {
		IntrospectionExtension extension = null;

		IntrospectionExtensionData data = new IntrospectionExtensionData(beanClass);
		// Classes without any relevant annotations yield null rather than an empty extension.
		if (!data.isEmpty()) {
			extension = new IntrospectionExtension(beanClass);
			extension.setExtData0(data);
		}

		return extension;
	}
}
