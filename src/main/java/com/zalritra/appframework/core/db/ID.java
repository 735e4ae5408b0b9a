/*
 * Marks an id field; fillContentValues leaves it out of inserts and updates unless autoincrement
 * is false.
 */
package com.zalritra.appframework.core.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ID {
    boolean autoincrement() default true;
}
