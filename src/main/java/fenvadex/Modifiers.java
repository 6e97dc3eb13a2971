/*
 * Meta-annotation for annotation types only, holding modifier and access-flag arrays; CLASS
 * retention keeps it in class files but not at runtime.
 */
package fenvadex;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.lang.model.element.Modifier;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target(value = ElementType.ANNOTATION_TYPE)
public @interface Modifiers
{
    @Deprecated
    Modifier[] modifiers() default {};
    
    AccessFlag[] accessFlags() default {};
}
