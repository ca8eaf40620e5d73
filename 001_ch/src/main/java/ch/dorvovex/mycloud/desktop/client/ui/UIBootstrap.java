/*
 * Starts the desktop client from the JavaFX primary stage. It un-minimises the stage and turns off
 * JavaFX implicit exit so the toolkit keeps running with no window open. It then runs the
 * application life cycle manager's start on a separate thread, so the caller returns at once.
 */
package ch.dorvovex.mycloud.desktop.client.ui;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import javafx.stage.Stage;

import org.springframework.stereotype.Component;

@Component
public class UIBootstrap {
    private final ApplicationLifeCycleManager applicationLifeCycleManager;
    private final JavaFXPlatformUtil javaFXPlatformUtil;

    public UIBootstrap(ApplicationLifeCycleManager applicationLifeCycleManager, JavaFXPlatformUtil javaFXPlatformUtil) {
        this.applicationLifeCycleManager = applicationLifeCycleManager;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
    }

    /**
     * Synchronized so two concurrent calls cannot interleave the stage setup and the implicit-exit
     * setup, but each call still launches its own worker thread.
     */
    public synchronized void start(Stage primaryStage) {
        primaryStage.setIconified(false);
        preventToolKitFromBeingClosedEvenAfterTheLastVisibleWindowIsClosed();
        Thread startApplicationWorkerThread = new Thread(applicationLifeCycleManager::start);
        startApplicationWorkerThread.setName("UIBootstrapThread");
        // As a daemon, this thread alone does not keep the JVM alive once other threads end.
        startApplicationWorkerThread.setDaemon(true);
        startApplicationWorkerThread.start();
    }

    private void preventToolKitFromBeingClosedEvenAfterTheLastVisibleWindowIsClosed() {
        javaFXPlatformUtil.setImplicitExit(false);
    }
}
