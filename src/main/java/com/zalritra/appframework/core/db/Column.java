/*
 * Maps a field to a column name, read by reflection at run time.
 */
package com.zalritra.appframework.core.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**表字段
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();
    boolean businessKey() default false;
    /**
     * Defaults to text; set it to match non-String field types.
     */
    byte token() default Token.STRING;
}
