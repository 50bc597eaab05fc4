/*
 * Replacement for the maker's bralabex.data.codetext.CodeTextInfo (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.codetext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On the getter of a code property: the code-text table its codes come from.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CodeTextInfo {
	String table();
}
