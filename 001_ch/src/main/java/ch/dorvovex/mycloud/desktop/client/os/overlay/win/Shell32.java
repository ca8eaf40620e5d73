/*
 * Binds shell32's SHChangeNotify through JNA and loads the library once into INSTANCE, using the
 * default Win32 options.
 */
package ch.dorvovex.mycloud.desktop.client.os.overlay.win;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The part of shell32 that jna-platform's Shell32 lacks.
 */
public interface Shell32 extends StdCallLibrary {
    Shell32 INSTANCE = Native.load("shell32", Shell32.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * The two item arguments are raw pointers, and what they must point to depends on the event
     * and flag values passed.
     */
    void SHChangeNotify(WinDef.LONG wEventId, WinDef.UINT uFlags, WinDef.LPVOID dwItem1, WinDef.LPVOID dwItem2);
}
