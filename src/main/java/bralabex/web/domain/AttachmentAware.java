/*
 * Runtime-retained annotation for types, methods and fields, carrying an optional string list that
 * defaults to empty.
 */
package bralabex.web.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AttachmentAware {

	String[] value() default {};
	
}
