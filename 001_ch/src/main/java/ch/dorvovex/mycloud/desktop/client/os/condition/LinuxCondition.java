package ch.dorvovex.mycloud.desktop.client.os.condition;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Keeps beans annotated with this condition to Linux hosts. Linux stands in for macOS; this
 * condition only picks the beans for the macOS services Linux does not have.
 */
public class LinuxCondition implements Condition {

	/**
	 * SystemUtils.IS_OS_LINUX is a constant fixed when that class loads, so the answer stays the
	 * same for the whole run.
	 */
	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		// Evaluated from the running JVM's OS name; the Spring context is ignored.
		return SystemUtils.IS_OS_LINUX;
	}

}
