package ch.dorvovex.mycloud.desktop.client.os.overlay.win;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * A NUL-terminated wide (UTF-16) string in native memory; jna's own NativeString is
 * package-private. The memory lives as long as the returned pointer is referenced.
 */
public class NativeString {

    private final Memory memory;

    public NativeString(String string) {
        // One extra wide character holds the terminating NUL: "ab" takes (2 + 1) * WCHAR_SIZE
        // bytes, which is 6 on Windows.
        memory = new Memory((string.length() + 1L) * Native.WCHAR_SIZE);
        memory.setWideString(0, string);
    }

    public Pointer getPointer() {
        return memory;
    }
}
