// Stand-in for the summer framework's annotation naming who changed a class last, and when.
package cn.cerc.mis.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LastModified {
    String main() default "";

    String name();

    String date();
}
