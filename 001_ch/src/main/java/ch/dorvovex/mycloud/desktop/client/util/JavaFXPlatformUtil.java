/*
 * Abstraction over JavaFX platform calls, letting code run tasks later, exit, or detect headless
 * mode.
 */
package ch.dorvovex.mycloud.desktop.client.util;

public interface JavaFXPlatformUtil {
    void setImplicitExit(boolean implicitExit);

    void runLater(Runnable runnable);

    void exit();

    boolean isHeadless();


}
