/*
 * Meta-annotation that registers a type or bean method only when OnWindowsCondition matches;
 * runtime retention lets Spring read it.
 */
package ch.dorvovex.mycloud.desktop.client.util.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(OnWindowsCondition.class)
public @interface ConditionalOnWindows {
}
