package com.torrovik.asap.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a member that is carried as a FLD element: its code, its wire format and whether it is
 * mandatory.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASAPField {
    int fieldCode();

    Format format();

    boolean isMandatory() default true;
}
