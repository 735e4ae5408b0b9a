/*
 * Lets SqlHelper include a superclass field in the table; ancestor fields count only when carrying
 * this with allow true.
 */
package com.zalritra.appframework.core.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**声明的字段是否继承父类，默认是相同的
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldExtend {
    boolean allow() default true;
}
