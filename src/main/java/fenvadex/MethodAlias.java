/*
 * Marks a method or constructor with a required name and two alias lists; with no @Retention, it
 * defaults to CLASS retention.
 */
package fenvadex;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MethodAlias
{
    String name();

    String[] aliases() default {};

    String[] legacyAliases() default {};
}
