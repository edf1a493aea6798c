// Stand-in for the summer framework's several checks of a service function's head (cn.cerc.mis.core.DataValidates).
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataValidates {
    DataValidate[] value();
}
