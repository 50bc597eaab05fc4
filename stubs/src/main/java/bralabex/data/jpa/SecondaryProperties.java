/*
 * Replacement for the maker's bralabex.data.jpa.SecondaryProperties (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a getter: the properties that follow from this one.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SecondaryProperties {
	String[] value();
}
