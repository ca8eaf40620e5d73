/*
 * Abstraction for creating fixed-size thread pools from a pool size and a thread name prefix.
 */
package ch.dorvovex.mycloud.desktop.client.core;

import java.util.concurrent.ExecutorService;

public interface ExecutorServiceProvider {
    ExecutorService getNewFixedThreadPoolWithSize(int poolSize, String threadNamePrefix);
}
