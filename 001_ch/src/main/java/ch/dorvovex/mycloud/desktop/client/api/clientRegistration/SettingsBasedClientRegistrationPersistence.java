/*
 * Keeps client registration data inside the application settings object owned by SettingsProvider,
 * using its ClientRegistrationSettings2 slot. Reads take the current settings from get(). Writes
 * pass a mutator to update(), which leaves applying and persisting the change to SettingsProvider.
 */
package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import ch.dorvovex.mycloud.desktop.client.setting.ClientRegistrationSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SettingsBasedClientRegistrationPersistence implements ClientRegistrationPersistence {

    private final SettingsProvider settingsProvider;

    @Autowired
    public SettingsBasedClientRegistrationPersistence(SettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    @Override
    public ClientRegistrationSettings getRegistrationData() {
        return settingsProvider.get().getClientRegistrationSettings2();
    }

    @Override
    public void storeRegistrationData(ClientRegistrationSettings data) {
        settingsProvider.update(settings -> settings.setClientRegistrationSettings2(data));
    }
}
