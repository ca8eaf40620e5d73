package ch.dorvovex.mycloud.desktop.client.util.credentialmanager.win;

import com.sun.jna.Structure;

/**
 * JNA designation of Win FILETIME structure.
 * Field names are self documenting.
 */
@Structure.FieldOrder({"dwLowDateTime", "dwHighDateTime"})
public final class FileTime extends Structure
{
    /** Specifies the low 32 bits of the 64-bit value.*/
    public int                          dwLowDateTime;
    /** Specifies the high 32 bits of the 64-bit value.*/
    public int                          dwHighDateTime;
}
