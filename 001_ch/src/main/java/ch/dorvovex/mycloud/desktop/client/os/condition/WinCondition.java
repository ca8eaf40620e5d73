/*
 * Spring condition that lets a bean register only when the JVM runs on Windows, as reported by
 * commons-lang3 SystemUtils.
 */
package ch.dorvovex.mycloud.desktop.client.os.condition;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class WinCondition implements Condition {

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		return SystemUtils.IS_OS_WINDOWS;
	}

}
