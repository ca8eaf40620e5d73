/*
 * JNA mapping of a Windows credential attribute, laid out in native memory in the order that
 * getFieldOrder returns.
 */
package ch.dorvovex.mycloud.desktop.client.util.credentialmanager.win;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class CredentialAttribute extends Structure {
    public static class ByReference extends CredentialAttribute implements Structure.ByReference {}

    public String Keyword;
    public int Flags;
    public int ValueSize;
    public byte[] Value = new byte[128];

    /**
     * JNA places the fields in this order, so the list must match the native structure's field
     * order.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "Keyword",
                "Flags",
                "ValueSize",
                "Value"
        );
    }
}
