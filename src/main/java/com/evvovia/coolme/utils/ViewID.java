/*
 * Runtime-retained field annotation holding a view id, which ViewIDHelper.findViews reads to
 * assign views.
 */
package com.evvovia.coolme.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewID {
    int value();
}
