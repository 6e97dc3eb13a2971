package fenvadex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as final
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Modifiers(accessFlags = AccessFlag.FINAL)
public @interface FinalField
{
    // NO-OP
}
