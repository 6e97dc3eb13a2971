/*
 * Documented method marker; with default retention, reflection cannot read it at runtime.
 */
package fenvadex;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(value = ElementType.METHOD)
public @interface InternalMethod
{
    // NO-OP
}
