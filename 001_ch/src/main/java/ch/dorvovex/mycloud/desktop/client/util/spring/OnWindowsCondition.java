/*
 * Spring condition that matches on any Windows version by reading Commons Lang's OS flag, which is
 * computed once from os.name. The context and metadata are ignored.
 */
package ch.dorvovex.mycloud.desktop.client.util.spring;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

class OnWindowsCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return SystemUtils.IS_OS_WINDOWS;
    }

}
