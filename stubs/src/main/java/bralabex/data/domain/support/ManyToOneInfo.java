/*
 * Replacement for the maker's bralabex.data.domain.support.ManyToOneInfo (the data module cannot
 * be had), written from its callers.
 */
package bralabex.data.domain.support;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.persistence.OneToOne;

import org.springframework.beans.BeanUtils;

import bralabex.core.util.WamUtils;

/**
 * A property path whose leaf is a many-to-one (or one-to-one) association.
 */
public class ManyToOneInfo extends SimplePropertyInfo {

	protected ManyToOneInfo(Class<?> rootClass, String propertyPath, PropertyDescriptor[] steps) {
		super(rootClass, propertyPath, steps);
	}

	/**
	 * @return whether the association is mapped as a one-to-one
	 */
	public boolean runAsOneToOne() {
		return getLeafGetter().isAnnotationPresent(OneToOne.class);
	}

	public Class<?> getConcreteTargetClass() {
		return WamUtils.findConcreteClass(getReturnType());
	}

	/**
	 * @return the property of the target that maps the same one-to-one from the other side, null
	 *         when there is none
	 */
	public String inverseManyToOneField() {
		OneToOne oneToOne = getLeafGetter().getAnnotation(OneToOne.class);
		if (oneToOne == null) {
			return null;
		}
		if (!oneToOne.mappedBy().isEmpty()) {
			return oneToOne.mappedBy();
		}
		for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(getReturnType())) {
			Method getter = pd.getReadMethod();
			OneToOne inverse = getter == null ? null : getter.getAnnotation(OneToOne.class);
			if (inverse != null && inverse.mappedBy().equals(getLeafPropertyName())) {
				return pd.getName();
			}
		}
		return null;
	}
}
