/*
 * Marks a field or getter with the texts that stand for true and false, kept at runtime for
 * reflection and tagged as a Jackson annotation.
 */
package bralabex.web.jackson.annotation;

import com.fasterxml.jackson.annotation.JacksonAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@JacksonAnnotation
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonBooleanFormat {
	String trueText() default "是";
	String falseText() default "否";
}
