// Stand-in for the summer framework's annotation naming the permission that a form needs.
package cn.cerc.mis.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String value();
}
