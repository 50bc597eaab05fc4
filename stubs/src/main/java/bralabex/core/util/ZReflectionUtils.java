/*
 * Replacement for the maker's bralabex.core.util.ZReflectionUtils (the core module cannot be had),
 * written from its callers; Spring's reflection helpers do the work.
 */
package bralabex.core.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.springframework.beans.BeanUtils;
import org.springframework.core.MethodParameter;
import org.springframework.core.ResolvableType;
import org.springframework.core.convert.Property;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public abstract class ZReflectionUtils {

	public static final Method[] EMPTY_METHOD_ARRAY = new Method[0];

	/** The arguments of a one-argument call that passes null. */
	public static final Object[] NULL_ARGS = new Object[] { null };

	public static boolean isAbstract(Class<?> cls) {
		return Modifier.isAbstract(cls.getModifiers());
	}

	/**
	 * @return the user class behind a CGLIB or Hibernate proxy class
	 */
	public static Class<?> findOriginalClass(Class<?> cls) {
		Class<?> c = ClassUtils.getUserClass(cls);
		while (c.getName().contains("$HibernateProxy$")) {
			c = c.getSuperclass();
		}
		return c;
	}

	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<?> cls) {
		return (T) BeanUtils.instantiateClass(cls);
	}

	public static Class<?> resolveClassName(String name, ClassLoader classLoader) {
		return ClassUtils.resolveClassName(name, classLoader);
	}

	public static Object getFieldValue(Field field, Object target) {
		ReflectionUtils.makeAccessible(field);
		return ReflectionUtils.getField(field, target);
	}

	public static void setFieldValue(Field field, Object target, Object value) {
		ReflectionUtils.makeAccessible(field);
		ReflectionUtils.setField(field, target, value);
	}

	public static Object invokeMethod(Method method, Object target, Object... args) {
		ReflectionUtils.makeAccessible(method);
		return ReflectionUtils.invokeMethod(method, target, args);
	}

	public static Object getPropertyValue(Object bean, PropertyDescriptor pd) {
		return invokeMethod(pd.getReadMethod(), bean);
	}

	public static void setPropertyValue(Object bean, PropertyDescriptor pd, Object value) {
		invokeMethod(pd.getWriteMethod(), bean, value);
	}

	public static PropertyDescriptor getPropertyDescriptor(Class<?> cls, String name, boolean throwIfMissing) {
		PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(cls, name);
		if (pd == null && throwIfMissing) {
			throw new IllegalArgumentException("no property [" + name + "] in " + cls.getName());
		}
		return pd;
	}

	public static TypeDescriptor toTypeDescriptor(Class<?> cls) {
		return TypeDescriptor.valueOf(cls);
	}

	public static TypeDescriptor toTypeDescriptor(PropertyDescriptor pd) {
		return new TypeDescriptor(new Property(pd.getReadMethod().getDeclaringClass(), pd.getReadMethod(), pd.getWriteMethod(), pd.getName()));
	}

	/**
	 * @return the element type of the collection that the getter returns
	 */
	public static Class<?> resolveReturnCollectionArgType(Method getter) {
		return ResolvableType.forMethodParameter(new MethodParameter(getter, -1)).asCollection().resolveGeneric(0);
	}
}
