/*
 * Replacement for the maker's bralabex.data.beans.ManyToOnePropertyCodeTextLoader (the data module
 * cannot be had), written from its callers and its implementation DefaultManyToOnePropertyCodeTextLoader.
 */
package bralabex.data.beans;

import java.beans.PropertyDescriptor;
import java.util.Map;

import bralabex.data.codetext.CodeTextTable;
import bralabex.data.domain.UuidEntity;
import bralabex.web.beans.IntrospectionExtensionData;

/**
 * Puts the code-text items that an entity's many-to-one properties refer to into its extData.
 */
public interface ManyToOnePropertyCodeTextLoader {

	/** @return what to load: the entity, or the entities, that the given one stands for */
	Object resolveEntityToLoad(Object entityOrList);

	/** loads an entity class that has no introspection extension data */
	void doFallbackLoad(Class<?> entityClass, Object entityOrList);

	void load(UuidEntity entity, IntrospectionExtensionData data, Map<PropertyDescriptor, CodeTextTable> tableMap);
}
