// Stand-in for the summer framework's menu annotation: a form that the menu lists, with its module, name and group.
package cn.cerc.mis.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Webform {
    String module();

    String name();

    MenuGroupEnum group();
}
