/*
 * Marks a method or constructor with a required target, an optional description and note, and
 * before/after lists of annotation types.
 */
package fenvadex;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
public @interface Redirect
{
    String target();
    
    String description() default "";
    
    String note() default "";
    
    Class<? extends Annotation>[] before() default {};
    
    Class<? extends Annotation>[] after() default {};
}
