/*
 * Registers this computer as a backup client with the backend and keeps the local registration
 * settings in step. doRegistration reads the computer info and stored settings, then fetches the
 * server's client list. It matches this machine by stored uid or serial number, sends a
 * RegisterClientDTO, and stores the returned uid and lastUpdated. On a first registration it also
 * seeds the backup process with the matched client's folders. checkIfClientIsAlreadyRegistred
 * repeats the lookup without registering. A stored uid that matches no server client triggers a
 * logout.
 */
package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponseData.Client;
import ch.dorvovex.mycloud.desktop.client.api.RegisterClientResponse;
import ch.dorvovex.mycloud.desktop.client.backup.BackupProcessService;
import ch.dorvovex.mycloud.desktop.client.backup.RegisterClientDTO;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.remote.writer.ClientRegistrationRestService;
import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;
import ch.dorvovex.mycloud.desktop.client.setting.ClientRegistrationSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Register a client and send its uid with details
 */
@Component
public class ClientRegistrator {
	private static final Logger LOG = LoggerFactory.getLogger(ClientRegistrator.class);

	private final ComputerInformationProvider computerInformationProvider;
	private final ClientRegistrationRestService clientRegistrationRestService;
	private final ClientRegistrationPersistence clientRegistrationPersistence;
    private final BackupProcessService backupProcessService;
    private final ApplicationEventPublisher applicationEventPublisher;

	@Autowired
	public ClientRegistrator(final ComputerInformationProvider computerInformationProvider, final ClientRegistrationRestService clientRegistrationRestService, final ClientRegistrationPersistence clientRegistrationPersistence, final BackupProcessService backupProcessService,
                             final ApplicationEventPublisher applicationEventPublisher) {
		this.clientRegistrationRestService = clientRegistrationRestService;
		this.clientRegistrationPersistence = clientRegistrationPersistence;
		this.backupProcessService = backupProcessService;
		this.computerInformationProvider = computerInformationProvider;
        this.applicationEventPublisher = applicationEventPublisher;

    }

	/**
	 * Do the real registration flow by sending backend the client details
	 * 
	 * @return true if the registration was successful
	 */
	public boolean doRegistration() {
		final ComputerInfo computerInfo = computerInformationProvider.getComputerInfo();
		final ClientRegistrationSettings registrationData = clientRegistrationPersistence.getRegistrationData();
		// A missing settings object and one without a uid both count as a fresh install; this flag
		// later decides whether backup directories are seeded.
		final boolean wasNotYetRegistered = registrationData == null || registrationData.getUid() == null;
		if (wasNotYetRegistered) {
			// Writes a placeholder with the current computer name, no uid and lastUpdated 0 before
			// any network call. If the calls below fail, the next attempt still finds no uid and
			// takes this branch again.
			clientRegistrationPersistence.storeRegistrationData(new ClientRegistrationSettings(computerInfo.computerName, null, 0L));
		}

		GetBackupFoldersResponse getFoldersResponse = clientRegistrationRestService.getBackupFolders();
		// Any non-OK status ends the attempt with false; the background retry loop calls again
		// after its interval.
		if (getFoldersResponse.getStatus() != GetBackupFoldersResponse.Status.OK) {
			LOG.warn("getFoldersResponse failed {}", getFoldersResponse);
			return false;
		}

		final String clientUidSoFar = wasNotYetRegistered ? null : registrationData.getUid();
		final String serialNumber = computerInfo.serialNumber;
		// An already registered client keeps its stored name, even if the computer's current name
		// differs.
		final String computerNameSoFar = wasNotYetRegistered ? computerInfo.computerName : registrationData.getComputerName();
		final String computerName;
		final String clientUid;
		// When the server lists this machine, its existing name and uid are sent back in the
		// registration instead of new ones.
		final Optional<Client> sameComputer = findSameComputer(getFoldersResponse, clientUidSoFar, serialNumber);
		if (sameComputer.isPresent()) {
			computerName = sameComputer.get().computerName;
			clientUid = sameComputer.get().uid;
		} else {
			// A stored uid with no server match, not even by serial number, is treated as an
			// orphaned client; the user is logged out and the attempt returns false.
			if (clientUidSoFar != null) {
				LOG.info("Logging out client (client uid mismatch)");
                logoutClient();
				return false;
			}
			// A brand-new client gets a name no server client uses and a null uid; the uid it ends
			// up with is the one returned in the response.
			computerName = createUniqueComputerName(getFoldersResponse, computerNameSoFar);
			clientUid = null;
		}

		String macAddress = computerInfo.macAddress;
		String userName = computerInfo.userName;

		final RegisterClientDTO registerClientDTO = new RegisterClientDTO(clientUid, computerName, serialNumber, macAddress, userName);
		final RegisterClientResponse registerClientResponse = clientRegistrationRestService.registerClient(registerClientDTO);

		if (registerClientResponse.getStatus() != RegisterClientResponse.Status.OK) {
			LOG.warn("Register Client failed {}, registerClientDTO {}", registerClientResponse, registerClientDTO);
			return false;
		}
		LOG.info("Register Client successfully uid: {}", registerClientResponse.getClientUid());

		// Stores the name that was sent, the uid returned and the backend's lastUpdated; this
		// assumes an OK response always carries data.
		clientRegistrationPersistence.storeRegistrationData(new ClientRegistrationSettings(registerClientDTO.getComputerName(), registerClientResponse.getClientUid(), registerClientResponse.getData().lastUpdated));
		// Backup directories are seeded only on the first registration; without a server match the
		// list passed is empty.
		if (wasNotYetRegistered) {
			final List<BackupDirectory> backupDirectories = initializeBackupDirectories(sameComputer);
			backupProcessService.initialize(backupDirectories);
		}

		return true;
	}

    /**
     * Publishes the hide-screen request before the logout request.
     */
    private void logoutClient() {
        LOG.warn("Logging out client since no backup settings for this client could be found");
        applicationEventPublisher.publishHideScreenUserRequest();
        applicationEventPublisher.publishLogoutUserRequest();
    }

	/**
	 * Runs the same lookup as doRegistration without registering: it returns true only if the
	 * server lists a client with the stored uid or this serial number. On a fresh install it also
	 * writes placeholder settings, here with a null lastUpdated. It returns false when the folder
	 * fetch fails.
	 */
	public boolean checkIfClientIsAlreadyRegistred() {
		final ComputerInfo computerInfo = computerInformationProvider.getComputerInfo();
		final ClientRegistrationSettings registrationData = clientRegistrationPersistence.getRegistrationData();
		final boolean wasNotYetRegistered = registrationData == null || registrationData.getUid() == null;
		if (wasNotYetRegistered) {
			clientRegistrationPersistence.storeRegistrationData(new ClientRegistrationSettings(computerInfo.computerName, null, null));
		}

		GetBackupFoldersResponse getFoldersResponse = clientRegistrationRestService.getBackupFolders();
		if (getFoldersResponse.getStatus() != GetBackupFoldersResponse.Status.OK) {
			LOG.warn("getFoldersResponse failed {}", getFoldersResponse);
			return false;
		}

		final String clientUidSoFar = wasNotYetRegistered ? null : registrationData.getUid();
		final String serialNumber = computerInfo.serialNumber;
		final Optional<Client> sameComputer = findSameComputer(getFoldersResponse, clientUidSoFar, serialNumber);
		return sameComputer.isPresent();
	}

	private List<BackupDirectory> initializeBackupDirectories(final Optional<Client> sameComputer) {
		if (sameComputer.isEmpty()) {
			return Collections.emptyList();
		}
		List<BackupDirectory> ret = new ArrayList<>();
		final List<Client.BackupFolder> backupFolders = sameComputer.get().backupFolders;
		for (final Client.BackupFolder backupFolder : backupFolders) {
			final boolean directoryExists = backupFolder.localClientPath != null && new File(backupFolder.localClientPath).isDirectory();
			// A folder starts stopped when the server marks it inactive, or when its local path is
			// null or not an existing directory on this machine.
			final boolean stopped = !backupFolder.active || !directoryExists;
			final String storageRoot = backupFolder.path;
			// Turns the server path into the backend style, e.g. "/a/b" becomes "\a\b." with
			// backslashes and a trailing dot.
			final String storageRootDesktopBackendStyle = storageRoot.replace("/", "\\") + ".";
			final BackupDirectory backupDirectory = new BackupDirectory(backupFolder.displayName, backupFolder.localClientPath, storageRootDesktopBackendStyle, stopped);
			LOG.info("Adding backup folder: {}, backupFolder.active: {}, directoryExists: {}, localClientPath: {}", backupDirectory, backupFolder.active, directoryExists, backupFolder.localClientPath);
			ret.add(backupDirectory);
		}
		return ret;
	}

	/**
	 * Tries the name as is, then " (2)", " (3)" and so on, until no server client has exactly that
	 * name. For example, with "PC" and "PC (2)" taken it returns "PC (3)". The comparison is
	 * case-sensitive, and the loop ends because the client list is finite.
	 */
	private String createUniqueComputerName(final GetBackupFoldersResponse getFoldersResponse, final String computerName) {
		int ix = 1;
		while (true) {
			String computerNameWithSuffix = ix == 1 ? computerName : computerName + " (" + ix + ")";
			boolean computerNameAlreadyRegistered = getFoldersResponse.data.clients.stream().anyMatch(f -> f.computerName.equals(computerNameWithSuffix));
			if (!computerNameAlreadyRegistered) {
				return computerNameWithSuffix;
			}
			ix++;
		}
	}

	private Optional<Client> findSameComputer(final GetBackupFoldersResponse getFoldersResponse, final String clientUid, final String serialNumber) {
		// Scans from the end of the list, so the last matching client wins. A uid match and a
		// serial match count equally: a serial match at index 5 is returned before a uid match at
		// index 2.
		for (int i = getFoldersResponse.data.clients.size() - 1; i >= 0; i--) {
			final Client client = getFoldersResponse.data.clients.get(i);
			if (clientUid != null && clientUid.equals(client.uid)) {
				return Optional.of(client);
			}
			// serialNumber must be non-null here, or this comparison throws.
			if (serialNumber.equals(client.serialNumber)) {
				return Optional.of(client);
			}
		}
		return Optional.empty();
	}

}
