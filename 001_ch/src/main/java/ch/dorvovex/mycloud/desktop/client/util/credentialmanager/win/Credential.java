package ch.dorvovex.mycloud.desktop.client.util.credentialmanager.win;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;

/**
 * JNA mapping of the Win32 CREDENTIALW structure; the field order is the native layout.
 */
@Structure.FieldOrder({"flags", "type", "targetName", "comment", "lastWritten", "credentialBlobSize", "credentialBlob",
        "persist", "attributeCount", "attributes", "targetAlias", "userName"})
public class Credential extends Structure {
    // Lets this structure be passed where the native side expects a pointer to a CREDENTIALW.
    public static class ByReference extends Credential implements Structure.ByReference {
    }

    public int flags;
    public int type;
    public WString targetName;
    public WString comment;
    public FileTime lastWritten;
    // Byte count of the data at credentialBlob. The blob is not NUL-terminated, so it must be read
    // with exactly this length.
    public int credentialBlobSize;
    public Pointer credentialBlob;
    public int persist;
    public int attributeCount;
    public CredentialAttribute.ByReference attributes;
    public WString targetAlias;
    public WString userName;

    public Credential() {
    }

    /**
     * Reads the structure the native side wrote at this address.
     */
    public Credential(Pointer pointer) {
        super(pointer);
        // read() copies the native fields into this object now. Later native changes are not seen
        // without another read.
        read();
    }
}
