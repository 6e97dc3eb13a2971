package fenvadex;

/**
 * Access flags that can be listed in {@link Modifiers}
 */
public enum AccessFlag
{
    PUBLIC,
    PROTECTED,
    PRIVATE,
    
    ABSTRACT,
    DEFAULT,
    
    STATIC,
    FINAL,
    TRANSIENT,
    VOLATILE,
    SYNCHRONIZED,
    
    NATIVE,
    STRICTFP,
}
