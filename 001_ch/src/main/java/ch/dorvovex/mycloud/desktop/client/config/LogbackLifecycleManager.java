/*
 * Ties the lifecycle of four Logback components, injected as Spring beans, to the application
 * context. Spring calls afterPropertiesSet() once constructor injection is done and destroy() when
 * the context closes, so the rolling file appender starts with the context and stops with it. The
 * components are configured elsewhere; this class only starts and stops them in a fixed order.
 */
package ch.dorvovex.mycloud.desktop.client.config;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Starts and stops the Logback components together with the application context.
 */
@Component
public class LogbackLifecycleManager implements InitializingBean, DisposableBean {

    /**
     * Turns log events into formatted text for the rolling file appender.
     */
    private final PatternLayoutEncoder patternLayoutEncoder;
    private final FixedWindowRollingPolicy fixedWindowRollingPolicy;
    private final SizeBasedTriggeringPolicy<ILoggingEvent> sizeBasedTriggeringPolicy;
    private final RollingFileAppender<ILoggingEvent> rollingFileAppender;


    @Autowired
    public LogbackLifecycleManager(PatternLayoutEncoder patternLayoutEncoder,
                                   FixedWindowRollingPolicy fixedWindowRollingPolicy,
                                   SizeBasedTriggeringPolicy<ILoggingEvent> sizeBasedTriggeringPolicy,
                                   RollingFileAppender<ILoggingEvent> rollingFileAppender) {
        this.patternLayoutEncoder = patternLayoutEncoder;
        this.fixedWindowRollingPolicy = fixedWindowRollingPolicy;
        this.sizeBasedTriggeringPolicy = sizeBasedTriggeringPolicy;
        this.rollingFileAppender = rollingFileAppender;
    }

    @Override
    public void afterPropertiesSet() {
        // The appender starts last so that the encoder and both policies it works with are already
        // started when it begins writing.
        patternLayoutEncoder.start();
        fixedWindowRollingPolicy.start();
        sizeBasedTriggeringPolicy.start();
        rollingFileAppender.start();
    }

    @Override
    public void destroy() {
        // Stopping runs in the same order as starting: encoder first, appender last.
        patternLayoutEncoder.stop();
        fixedWindowRollingPolicy.stop();
        sizeBasedTriggeringPolicy.stop();
        rollingFileAppender.stop();
    }

}
