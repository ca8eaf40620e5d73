/*
 * Registers the application's single-threaded task scheduler bean, with daemon threads and the
 * logging error handler.
 */
package ch.dorvovex.mycloud.desktop.client.scheduler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class ThreadPoolTaskSchedulerConfig {

    @Bean
    public ThreadPoolTaskScheduler threadPoolTaskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // Daemon threads do not keep the JVM alive once other threads finish.
        scheduler.setDaemon(true);
        // One thread means scheduled tasks never run concurrently; a long task delays the rest.
        scheduler.setPoolSize(1);
        scheduler.setErrorHandler(new IgnoreFalsePositiveThrowablesErrorHandler());
        return scheduler;
    }
}
