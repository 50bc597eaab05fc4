/*
 * Replacement for the maker's bralabex.data.util.ZEntityUtils (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.util;

import bralabex.core.util.ZReflectionUtils;
import bralabex.data.domain.UuidEntity;

public abstract class ZEntityUtils {

	/**
	 * @return a new instance of the entity class that carries the id, as a reference to that row
	 */
	@SuppressWarnings("unchecked")
	public static <E> E newEntityWithId(Class<?> cls, String id) {
		UuidEntity entity = ZReflectionUtils.newInstance(cls);
		entity.setId(id);
		return (E) entity;
	}
}
