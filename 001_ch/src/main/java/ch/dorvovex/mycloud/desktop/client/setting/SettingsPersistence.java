/*
 * Stores the general settings and the media-upload settings as UTF-8 JSON files and reads them
 * back, taking both file locations from RuntimeClientSettings. A write goes to a temporary file
 * next to the target and is then moved over the target. A read first checks that the file exists,
 * then reads and deserializes it. The file work in each method is passed as a block to
 * retryUtils.run, and a RetryException from that call is rethrown as IOException. All three public
 * methods are synchronized on the instance, so reads and writes through the same object never
 * overlap.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import ch.dorvovex.mycloud.desktop.client.exception.RetryException;
import ch.dorvovex.mycloud.desktop.client.util.RetryUtils;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerException;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SettingsPersistence {
    private static final Logger LOG = LoggerFactory.getLogger(SettingsPersistence.class);

    private final RuntimeClientSettings runtimeClientSettings;
    private final SerializerUtils serializerUtils;
    private final RetryUtils retryUtils;

    @Autowired
    public SettingsPersistence(RuntimeClientSettings runtimeClientSettings, SerializerUtils serializerUtils,
                               RetryUtils retryUtils) {
        this.runtimeClientSettings = runtimeClientSettings;
        this.serializerUtils = serializerUtils;
        this.retryUtils = retryUtils;
    }


    /**
     * The settings are serialized before any path is chosen. A serialization failure therefore
     * throws before any file is touched, and the temp-file cleanup in the finally block is never
     * reached.
     */
    public synchronized void writeFile(AbstractSettings settings, SETTINGSFILE settingsfile) throws IOException {
        String json = serializerUtils.toJSON(settings);
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);

        Path settingsFilePath;
        // Only MEDIA_UPLOAD_SETTINGS selects the media file; SETTINGS and a null argument both
        // fall through to the general settings path.
        if (settingsfile == SETTINGSFILE.MEDIA_UPLOAD_SETTINGS) {
            settingsFilePath = runtimeClientSettings.getMediaSettingsFilePath();
        } else {
            settingsFilePath = runtimeClientSettings.getSettingsFilePath();
        }
        // The temp file sits in the target's own directory with ".tmp" appended, so settings.json
        // becomes settings.json.tmp. Keeping it in the same directory keeps the source and target
        // on one file system, which the atomic move below needs.
        Path settingsFileTempPath = settingsFilePath.getParent().resolve(settingsFilePath.getFileName().toString() + "" +
                ".tmp");
        try {
            retryUtils.run(() -> {
                File settingsDirectory = settingsFilePath.toFile().getParentFile();
                // mkdirs returns false when the directory already exists, so running this block
                // more than once is harmless; only an actual creation is logged.
                boolean settingsDirectoryWasCreated = settingsDirectory.mkdirs();
                if (settingsDirectoryWasCreated) {
                    LOG.info("Settings directory was created: {}", settingsDirectory);
                }

                // Write to a temporary file first, then atomically replace the settings file
                try (OutputStream outputStream = Files.newOutputStream(settingsFileTempPath,
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.SYNC)) {
                    // TRUNCATE_EXISTING overwrites any temp file left by an earlier failed
                    // attempt. SYNC makes the bytes reach storage before the file is moved into
                    // place.
                    outputStream.write(jsonBytes);
                }

                try {
                    // The move is atomic, so a reader of the settings file sees either its
                    // previous content or the complete new JSON, never a partial write.
                    Files.move(settingsFileTempPath, settingsFilePath, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AccessDeniedException ade) {
                    // Only access denial is diagnosed here. It logs the existence, size,
                    // permissions and modification time of both files, then rethrows, so
                    // retryUtils.run still sees the failure.
                    File tempFile = settingsFileTempPath.toFile();
                    File targetFile = settingsFilePath.toFile();

                    boolean tempExists = tempFile.exists();
                    LOG.info("Temp file exists: {}", tempExists);
                    if (tempExists) {
                        LOG.info("Temp file info: path={}, size={}, readable={}, writable={}, lastModified={}",
                                tempFile.getAbsolutePath(),
                                tempFile.length(),
                                tempFile.canRead(),
                                tempFile.canWrite(),
                                tempFile.lastModified());
                    }

                    boolean targetExists = targetFile.exists();
                    LOG.info("Target file exists: {}", targetExists);
                    if (targetExists) {
                        LOG.info("Target file info: path={}, size={}, readable={}, writable={}, lastModified={}",
                                targetFile.getAbsolutePath(),
                                targetFile.length(),
                                targetFile.canRead(),
                                targetFile.canWrite(),
                                targetFile.lastModified());
                    }

                    LOG.error("Access denied when writing settings file: {} - {}{} Temp file exists: {} - Target " +
                            "file exists: {}",
                            settingsFilePath, ade, ade.getCause() != null ? " - Cause: " + ade.getCause() : "",
                            tempExists, targetExists);
                    throw ade;
                }
            });
        } catch (RetryException e) {
            // Callers only ever see IOException; the RetryException is kept as its cause.
            throw new IOException("Failed to write settings", e);
        } finally {
            // This runs after both success and failure. After a successful move the temp file no
            // longer exists, so nothing is deleted. After a failed write or move the leftover is
            // removed, and a failed delete is only logged, so it does not replace the exception
            // already propagating.
            boolean tempFileExists = settingsFileTempPath.toFile().exists();
            if (tempFileExists) {
                try {
                    Files.delete(settingsFileTempPath);
                } catch (IOException e) {
                    LOG.warn("Failed to delete temp file: {}", settingsFileTempPath, e);
                }
            }
        }
    }

    /**
     * A missing file is reported as FileNotFoundException before retryUtils.run is called, so
     * callers can tell an absent file apart from a read or parse failure.
     */
    public synchronized MediaUploadSettings readMediaSettingsFile() throws IOException {
        Path settingsFilePath = runtimeClientSettings.getMediaSettingsFilePath();
        boolean settingsFileExists = settingsFilePath.toFile().exists();
        if (!settingsFileExists) {
            throw new FileNotFoundException("Settings file was not found");
        }

        // A lambda cannot assign a local variable, so the parsed result is passed out through this
        // reference; it stays null if parsing fails.
        AtomicReference<MediaUploadSettings> settingsReference = new AtomicReference<>();
        try {
            retryUtils.run(() -> {
                String json;
                try (InputStream inputStream = Files.newInputStream(settingsFilePath, StandardOpenOption.READ)) {
                    json = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                }

                MediaUploadSettings parsedSettings;
                try {
                    parsedSettings = serializerUtils.toObject(json, MediaUploadSettings.class);
                } catch (SerializerException e) {
                    // A parse failure is logged and the lambda returns normally instead of
                    // throwing, so it does not surface as a RetryException. The null check after
                    // the call then raises SerializerException.
                    LOG.warn("Failed to deserialize settings", e);
                    return;
                }
                settingsReference.set(parsedSettings);
            });
        } catch (RetryException e) {
            LOG.warn("Failed to toObject settings", e);
            throw new IOException("Failed to toObject settings", e);
        }

        MediaUploadSettings settings = settingsReference.get();
        boolean failedToSerializeSettingsFile = settings == null;
        // A null here means the file was read but its JSON could not be deserialized.
        if (failedToSerializeSettingsFile) {
            throw new SerializerException("Failed to toObject settings file");
        }
        return settings;
    }

    /**
     * Follows the same steps as readMediaSettingsFile, but uses the general settings path and the
     * Settings class.
     */
    public synchronized Settings readFile() throws IOException {
        Path settingsFilePath = runtimeClientSettings.getSettingsFilePath();
        boolean settingsFileExists = settingsFilePath.toFile().exists();
        if (!settingsFileExists) {
            throw new FileNotFoundException("Settings file was not found");
        }

        AtomicReference<Settings> settingsReference = new AtomicReference<>();
        try {
            retryUtils.run(() -> {
                String json;
                try (InputStream inputStream = Files.newInputStream(settingsFilePath, StandardOpenOption.READ)) {
                    json = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                }

                Settings parsedSettings;
                try {
                    parsedSettings = serializerUtils.toObject(json, Settings.class);
                } catch (SerializerException e) {
                    LOG.warn("Failed to deserialize settings", e);
                    return;
                }
                settingsReference.set(parsedSettings);
            });
        } catch (RetryException e) {
            LOG.warn("Failed to toObject settings", e);
            throw new IOException("Failed to toObject settings", e);
        }

        Settings settings = settingsReference.get();
        boolean failedToSerializeSettingsFile = settings == null;
        if (failedToSerializeSettingsFile) {
            throw new SerializerException("Failed to toObject settings file");
        }
        return settings;
    }



    /**
     * Selects which of the two file paths writeFile uses.
     */
    public enum SETTINGSFILE {
        MEDIA_UPLOAD_SETTINGS, SETTINGS
    }

}
