/*
 * Replacement for the maker's bralabex.data.domain.support.AbstractPropertyInfo (the data module
 * cannot be had), written from its callers.
 */
package bralabex.data.domain.support;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;

import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;

/**
 * What a property path of an entity class leads to: the getter and setter of its leaf, the owner
 * of the leaf, and the annotations on the leaf's getter.
 */
public abstract class AbstractPropertyInfo {

	private static final Map<String, AbstractPropertyInfo> cache = new ConcurrentHashMap<>();

	private static final SpelExpressionParser parser = new SpelExpressionParser();

	protected final Class<?> rootClass;

	protected final String propertyPath;

	/** the descriptors of the path's steps; through a collection, a step's owner is its element */
	protected final PropertyDescriptor[] steps;

	private final Expression expression;

	protected AbstractPropertyInfo(Class<?> rootClass, String propertyPath, PropertyDescriptor[] steps) {
		this.rootClass = rootClass;
		this.propertyPath = propertyPath;
		this.steps = steps;
		this.expression = parser.parseExpression(propertyPath);
	}

	/**
	 * @return a {@link OneToManyInfo}, {@link ManyToOneInfo} or {@link SimplePropertyInfo}, by the
	 *         annotation on the leaf's getter
	 */
	@SuppressWarnings("unchecked")
	public static <I> I getInfo(Class<?> rootClass, String propertyPath) {
		return (I) cache.computeIfAbsent(rootClass.getName() + "@" + propertyPath, k -> create(rootClass, propertyPath));
	}

	private static AbstractPropertyInfo create(Class<?> rootClass, String propertyPath) {
		String[] names = ZStringUtils.split(propertyPath, ".");
		if (names == null || names.length == 0) {
			throw new IllegalArgumentException("empty property path of " + rootClass.getName());
		}
		PropertyDescriptor[] steps = new PropertyDescriptor[names.length];
		Class<?> owner = rootClass;
		for (int i = 0; i < names.length; i++) {
			steps[i] = ZReflectionUtils.getPropertyDescriptor(owner, names[i], true);
			owner = Collection.class.isAssignableFrom(steps[i].getPropertyType())
					? ZReflectionUtils.resolveReturnCollectionArgType(steps[i].getReadMethod())
					: steps[i].getPropertyType();
		}
		Method leafGetter = steps[names.length - 1].getReadMethod();
		if (leafGetter != null && leafGetter.isAnnotationPresent(OneToMany.class)) {
			return new OneToManyInfo(rootClass, propertyPath, steps);
		}
		if (leafGetter != null && (leafGetter.isAnnotationPresent(ManyToOne.class) || leafGetter.isAnnotationPresent(OneToOne.class))) {
			return new ManyToOneInfo(rootClass, propertyPath, steps);
		}
		return new SimplePropertyInfo(rootClass, propertyPath, steps);
	}

	public String getPropertyPath() {
		return propertyPath;
	}

	public AbstractPropertyInfo getPath() {
		return this;
	}

	protected PropertyDescriptor getLeaf() {
		return steps[steps.length - 1];
	}

	public String getLeafPropertyName() {
		return getLeaf().getName();
	}

	public Method getLeafGetter() {
		return getLeaf().getReadMethod();
	}

	public Method getLeafSetter() {
		return getLeaf().getWriteMethod();
	}

	public Class<?> getReturnType() {
		return getLeaf().getPropertyType();
	}

	public <A extends Annotation> A getAnnotationFromLeaf(Class<A> type) {
		Method getter = getLeafGetter();
		return getter == null ? null : getter.getAnnotation(type);
	}

	/**
	 * @return the object that holds the leaf property: the root itself for a one-step path, null
	 *         when a step on the way is null
	 */
	@SuppressWarnings("unchecked")
	public <O> O getLeafOwner(Object root) {
		Object owner = root;
		for (int i = 0; i < steps.length - 1 && owner != null; i++) {
			owner = ZReflectionUtils.getPropertyValue(owner, steps[i]);
		}
		return (O) owner;
	}

	/**
	 * @return the value of the path on the root (SpEL; a null step throws a
	 *         SpelEvaluationException)
	 */
	public Object eval(Object root) {
		return expression.getValue(root);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + rootClass.getSimpleName() + "." + propertyPath + "]";
	}
}
