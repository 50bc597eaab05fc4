/*
 * Replacement for the maker's bralabex.core.beans.IntrospectionExtension (the core module cannot
 * be had), written from its callers.
 */
package bralabex.core.beans;

/**
 * Extra data kept beside the introspection results of a bean class.
 */
public class IntrospectionExtension {

	private final Class<?> beanClass;

	private Object extData0;

	public IntrospectionExtension(Class<?> beanClass) {
		this.beanClass = beanClass;
	}

	public Class<?> getBeanClass() {
		return beanClass;
	}

	public void setExtData0(Object extData0) {
		this.extData0 = extData0;
	}

	/**
	 * @return the data when it is of the given type, else null
	 */
	public Object getExtData0(Class<?> type) {
		return type.isInstance(extData0) ? extData0 : null;
	}
}
