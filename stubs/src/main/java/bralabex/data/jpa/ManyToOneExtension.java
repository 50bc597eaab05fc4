/*
 * Replacement for the maker's bralabex.data.jpa.ManyToOneExtension (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On the getter of a many-to-one: the code-text table whose item the referenced entity is.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ManyToOneExtension {
	String oneCodeTextTable() default "";
}
