/*
 * Value-free package marker that is recorded in class files but not readable through runtime
 * reflection.
 */
package fenvadex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.CLASS)
public @interface PackageMarker
{
    // NO-OP
}
