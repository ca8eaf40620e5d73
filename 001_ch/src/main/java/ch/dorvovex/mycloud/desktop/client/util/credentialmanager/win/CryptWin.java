/*
 * JNA binding to the Advapi32 functions that read, write and delete a credential; INST loads the
 * library once, when the interface is first used.
 */
package ch.dorvovex.mycloud.desktop.client.util.credentialmanager.win;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

public interface CryptWin extends Library {
    CryptWin INST = Native.load("Advapi32", CryptWin.class);

    /**
     * Passed as the type by every read, write and delete call, so all of them address the same
     * kind of credential.
     */
    int CRED_GENERIC_TYPE = 1;
    int CREDENTIAL_ON_LOCAL_MACHINE = 2;

    boolean CredReadW(
            WString TargetName,
            int Type,
            int Flags,
            PointerByReference Credential) throws LastErrorException;

    boolean CredWriteW(
            Credential.ByReference Credential,
            int Flags) throws LastErrorException;

    boolean CredDeleteW(
            WString TargetName,
            int Type,
            int Flags) throws LastErrorException;
}
