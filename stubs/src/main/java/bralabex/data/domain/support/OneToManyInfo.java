/*
 * Replacement for the maker's bralabex.data.domain.support.OneToManyInfo (the data module cannot
 * be had), written from its callers.
 */
package bralabex.data.domain.support;

import java.beans.PropertyDescriptor;
import java.util.Collection;

import javax.persistence.OneToMany;

import bralabex.core.util.WamUtils;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.data.domain.UuidEntity;

/**
 * A property path whose leaf is a one-to-many association.
 */
public class OneToManyInfo extends SimplePropertyInfo {

	protected OneToManyInfo(Class<?> rootClass, String propertyPath, PropertyDescriptor[] steps) {
		super(rootClass, propertyPath, steps);
	}

	public OneToMany getAnnotation() {
		return getLeafGetter().getAnnotation(OneToMany.class);
	}

	public Class<?> getTargetEntityClass() {
		Class<?> target = getAnnotation().targetEntity();
		return target != void.class ? target : ZReflectionUtils.resolveReturnCollectionArgType(getLeafGetter());
	}

	@SuppressWarnings("unchecked")
	public Class<? extends UuidEntity> getConcreteTargetEntityClass() {
		return (Class<? extends UuidEntity>) WamUtils.findConcreteClass(getTargetEntityClass());
	}

	/**
	 * @return the collection of the leaf owner, set to a new empty one first when it is null
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Collection ensureCollectionProperty(Object leafOwner) {
		Collection<Object> c = (Collection<Object>) ZReflectionUtils.getPropertyValue(leafOwner, getLeaf());
		if (c == null) {
			c = (Collection<Object>) ZCollectionUtils.getDefaultImplementor(getReturnType());
			ZReflectionUtils.setPropertyValue(leafOwner, getLeaf(), c);
		}
		return c;
	}
}
