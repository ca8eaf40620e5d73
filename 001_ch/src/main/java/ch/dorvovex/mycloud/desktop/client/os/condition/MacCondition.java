package ch.dorvovex.mycloud.desktop.client.os.condition;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Keeps beans annotated with this condition to macOS hosts, and to Linux, which stands in for
 * macOS; macOS-only beans that call native macOS use ConditionalOnMacos instead.
 */
public class MacCondition implements Condition {

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		// Evaluated from the running JVM's OS name; the Spring context is ignored.
		return SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX;
	}

}
