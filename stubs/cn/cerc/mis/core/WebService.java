// Stand-in for the summer framework's annotation describing a public service: such a class is a service bean.
package cn.cerc.mis.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Component;

@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface WebService {
    String describe();
}
