// Stand-in for the summer framework's annotation describing a public service.
package cn.cerc.mis.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WebService {
    String describe();
}
