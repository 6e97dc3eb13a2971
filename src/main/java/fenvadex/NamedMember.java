/*
 * Attaches a required name to a field or method; kept in class files but not visible at runtime.
 */
package fenvadex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface NamedMember
{
    String name();
}
