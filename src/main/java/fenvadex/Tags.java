/*
 * Deprecated method-only annotation holding a required string array, kept in class files but not
 * at runtime.
 */
package fenvadex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
@Deprecated
public @interface Tags
{
    String[] values();
}
