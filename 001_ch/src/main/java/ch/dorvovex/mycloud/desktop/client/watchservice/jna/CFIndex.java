/*
 * Core Foundation index mapped to JNA's NativeLong, so its width follows the platform's C long.
 */
package ch.dorvovex.mycloud.desktop.client.watchservice.jna;

import com.sun.jna.NativeLong;

public class CFIndex extends NativeLong {

    private static final long serialVersionUID = 0L;

    public static CFIndex valueOf(int i) {
        CFIndex idx = new CFIndex();
        idx.setValue(i);
        return idx;
    }
}
