/*
 * JNA pointer reference typed for a Core Foundation allocator handle.
 */
package ch.dorvovex.mycloud.desktop.client.watchservice.jna;

import com.sun.jna.ptr.PointerByReference;

public class CFAllocatorRef extends PointerByReference {
}
