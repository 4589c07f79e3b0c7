// Stand-in for the host framework's marker of the Spring configurations that the host loads.
package com.e1c.chassis.app.autoconfigure;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AliasFor;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Configuration
public @interface ChassisSpringConfiguration {

    @AliasFor(annotation = Configuration.class)
    String value() default "";
}
