// Stand-in for the summer framework's check of a service function's head (cn.cerc.mis.core.DataValidate): the field
// must have a value, else the call fails with the message (ServiceSign checks it before the function runs).
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(DataValidates.class)
public @interface DataValidate {
    String value();

    /** The field's title: a % in the message stands for it. */
    String name() default "";

    String message() default "%不允许为空！";
}
