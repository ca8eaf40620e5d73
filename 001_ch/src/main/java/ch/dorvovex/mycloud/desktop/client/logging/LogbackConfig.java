/*
 * Spring configuration that builds Logback components as beans on the LoggerContext bound to
 * SLF4J. It provides a UTF-8 pattern encoder and a rolling file appender for desktop-client.log in
 * the logs directory. That appender rolls to zipped, numbered archives once the file passes 10MB.
 * A LogCollectorAppender is also built and wired with the log collection services. Every component
 * bean receives the same LoggerContext bean.
 */
package ch.dorvovex.mycloud.desktop.client.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.ext.spring.ApplicationContextHolder;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.ErrorCollectorService;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.HttpLogSenderService;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.LogCollectorAppender;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.LogCollectorService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.nio.charset.StandardCharsets;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LogbackConfig {

    private final RuntimeClientSettings runtimeClientSettings;
    private final HttpLogSenderService defaultLogCollectorSenderService;
    private final LogCollectorService logCollectorService;
    private final ErrorCollectorService errorCollectorService;

    @Autowired
    public LogbackConfig(RuntimeClientSettings runtimeClientSettings,
                         HttpLogSenderService defaultLogCollectorSenderService,
                         LogCollectorService logCollectorService,
                         ErrorCollectorService errorCollectorService) {
        this.runtimeClientSettings = runtimeClientSettings;
        this.defaultLogCollectorSenderService = defaultLogCollectorSenderService;
        this.logCollectorService = logCollectorService;
        this.errorCollectorService = errorCollectorService;
    }

    @Bean
    public ApplicationContextHolder applicationContextHolder() {
        return new ApplicationContextHolder();
    }

    @Bean
    public LoggerContext loggerContext() {
        // The cast requires Logback to be the SLF4J binding. Any other binding makes this bean
        // fail with a ClassCastException.
        ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        return (LoggerContext) iLoggerFactory;
    }

    @Bean
    public PatternLayoutEncoder encoder(final LoggerContext ctx) {
        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(ctx);
        // Prints the date, the level padded to 5, and the thread padded to 35. The logger name is
        // abbreviated toward 45 characters and then fitted to exactly 50, followed by the message
        // and a newline.
        encoder.setPattern("%date %-5level [%-35thread] %-50.50logger{45} %m%n");
        encoder.setCharset(StandardCharsets.UTF_8);
        return encoder;
    }

    @Bean
    public FixedWindowRollingPolicy fixedWindowRollingPolicy(final LoggerContext ctx) {
        final FixedWindowRollingPolicy fixedWindowRollingPolicy = new FixedWindowRollingPolicy();
        fixedWindowRollingPolicy.setContext(ctx);
        // The window 1 to 21 keeps at most 21 archives, desktop-client.1.log.zip through
        // desktop-client.21.log.zip. The .zip suffix makes Logback compress each archive on
        // rollover.
        fixedWindowRollingPolicy.setMinIndex(1);
        fixedWindowRollingPolicy.setMaxIndex(21);
        fixedWindowRollingPolicy.setFileNamePattern(runtimeClientSettings.getLogsDirectory().resolve("desktop-client.%i.log.zip").toString());

        return fixedWindowRollingPolicy;
    }

    @Bean
    public SizeBasedTriggeringPolicy<ILoggingEvent> sizeBasedTriggeringPolicy(final LoggerContext ctx) {
        final SizeBasedTriggeringPolicy<ILoggingEvent> sizeBasedTriggeringPolicy = new SizeBasedTriggeringPolicy<>();
        sizeBasedTriggeringPolicy.setContext(ctx);
        // A rollover is triggered once the active file exceeds 10MB. Combined with the window
        // above, this bounds archived logs to about 21 files of 10MB before compression.
        sizeBasedTriggeringPolicy.setMaxFileSize(FileSize.valueOf("10MB"));
        return sizeBasedTriggeringPolicy;
    }

    @Bean
    public RollingFileAppender<ILoggingEvent> fileAppender(final LoggerContext ctx,
                                                           final PatternLayoutEncoder encoder,
                                                           final FixedWindowRollingPolicy fixedWindowRollingPolicy,
                                                           final SizeBasedTriggeringPolicy<ILoggingEvent> sizeBasedTriggeringPolicy) {
        final RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setContext(ctx);
        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.setFile(runtimeClientSettings.getLogsDirectory().resolve("desktop-client.log").toString());
        rollingFileAppender.setRollingPolicy(fixedWindowRollingPolicy);
        rollingFileAppender.setTriggeringPolicy(sizeBasedTriggeringPolicy);
        // The rolling policy needs its parent appender to know which active file to rename on
        // rollover.
        fixedWindowRollingPolicy.setParent(rollingFileAppender);

        return rollingFileAppender;
    }

    @Bean
    public LogCollectorAppender logCollectorAppender(LoggerContext ctx) {
        // Hands the log sender, the collector, the error collector and the runtime settings to the
        // appender, bound to the same LoggerContext.
        return new LogCollectorAppender(ctx, defaultLogCollectorSenderService, logCollectorService, errorCollectorService, runtimeClientSettings);
    }
}
