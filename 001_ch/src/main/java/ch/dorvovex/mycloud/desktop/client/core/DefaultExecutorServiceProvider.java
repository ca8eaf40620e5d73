/*
 * Hands out fixed-size thread pools whose threads are named from a prefix; for example, prefix
 * "upload" gives threads "upload-1", "upload-2" and so on.
 */
package ch.dorvovex.mycloud.desktop.client.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class DefaultExecutorServiceProvider implements ExecutorServiceProvider {

    /**
     * Threads are daemons, so a pool left open never keeps the application alive.
     */
    @Override
    public ExecutorService getNewFixedThreadPoolWithSize(int poolSize, String threadNamePrefix) {
        // Each pool gets its own counter, so numbering restarts at 1 in every pool, and two pools
        // with the same prefix repeat names.
        AtomicInteger threadNumber = new AtomicInteger();
        return Executors.newFixedThreadPool(poolSize, runnable -> {
            Thread thread = new Thread(runnable, threadNamePrefix + "-" + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
