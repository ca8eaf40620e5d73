/*
 * Keeps the bearer token in the Windows credential store under the fixed target name "myCloud",
 * and is registered only when the ConditionalOnWindows condition holds. The token is written as
 * UTF-16LE bytes and read back with the same charset. All three methods use the same target name
 * and the generic type, so they address one credential.
 */
package ch.dorvovex.mycloud.desktop.client.util.credentialmanager.win;

import ch.dorvovex.mycloud.desktop.client.util.credentialmanager.CredentialManager;
import ch.dorvovex.mycloud.desktop.client.util.spring.ConditionalOnWindows;

import com.sun.jna.LastErrorException;
import com.sun.jna.Memory;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
@ConditionalOnWindows
public class WindowsCredentialManager implements CredentialManager {
    @Override
    public boolean setBearerToken(String bearerToken) {
        try {
            byte[] blob = bearerToken.getBytes(StandardCharsets.UTF_16LE);

            // The bytes are copied into native memory so the credential structure can point to
            // them; for example, a 3-character token gives 6 bytes and a credentialBlobSize of 6.
            Memory blob_mem = new Memory(blob.length);
            blob_mem.write(0, blob, 0, blob.length);

            Credential.ByReference cred = new Credential.ByReference();
            cred.credentialBlobSize = (int) blob_mem.size();
            cred.credentialBlob = blob_mem;
            cred.persist = CryptWin.CREDENTIAL_ON_LOCAL_MACHINE;
            cred.userName = new WString(System.getProperty("user.name"));
            cred.type = CryptWin.CRED_GENERIC_TYPE;
            cred.targetName = new WString("myCloud");

            return CryptWin.INST.CredWriteW(cred, 0);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public String getBearerToken() {
        PointerByReference pptr = new PointerByReference();
        boolean rc = false;
        try {
            rc = CryptWin.INST.CredReadW(new WString("myCloud"), CryptWin.CRED_GENERIC_TYPE, 0, pptr);
        } catch (LastErrorException ex) {
            return null;
        }
        // A false result from CredReadW, like an exception, means no token and yields null.
        if (!rc) {
            return null;
        }
        Credential cred = new Credential(pptr.getValue());
        // Decodes exactly credentialBlobSize bytes, mirroring the UTF-16LE encoding used by
        // setBearerToken.
        return new String(cred.credentialBlob.getByteArray(0, cred.credentialBlobSize), StandardCharsets.UTF_16LE);
    }

    @Override
    public boolean deleteBearerToken() {
        try {
            return CryptWin.INST.CredDeleteW(new WString("myCloud"), CryptWin.CRED_GENERIC_TYPE, 0);
        } catch (Exception ex) {
            return false;
        }
    }
}
