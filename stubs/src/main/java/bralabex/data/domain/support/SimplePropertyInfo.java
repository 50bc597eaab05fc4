/*
 * Replacement for the maker's bralabex.data.domain.support.SimplePropertyInfo (the data module
 * cannot be had), written from its callers.
 */
package bralabex.data.domain.support;

import java.beans.PropertyDescriptor;

/**
 * A property path whose leaf is a plain value; the base of the association kinds, which are read
 * the same way.
 */
public class SimplePropertyInfo extends AbstractPropertyInfo {

	protected SimplePropertyInfo(Class<?> rootClass, String propertyPath, PropertyDescriptor[] steps) {
		super(rootClass, propertyPath, steps);
	}
}
