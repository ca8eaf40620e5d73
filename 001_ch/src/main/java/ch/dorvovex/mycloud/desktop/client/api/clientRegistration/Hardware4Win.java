/*
 * Supplies a serial number on Windows by reading the MachineGuid string value under the
 * Cryptography key of HKEY_LOCAL_MACHINE through OSUtils.
 */
package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import ch.dorvovex.mycloud.desktop.client.util.OSUtils;

import org.springframework.stereotype.Component;

/**
 * Gets hardware information for the Windows os
 */
@Component
public class Hardware4Win {
    
    public String getSerialNumber() {
        // HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Cryptography\MachineGuid
        return OSUtils.queryWinRegistryStringValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Cryptography", "MachineGuid");
    }
       
}
