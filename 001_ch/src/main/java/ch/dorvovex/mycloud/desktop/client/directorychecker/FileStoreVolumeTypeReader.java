/*
 * Reports whether a FileStore lies on a network drive. It reflectively calls a no-argument
 * volumeType method declared on the store's concrete class and compares the int result. Any
 * failure along the way yields false, so a store whose volume type cannot be read counts as local.
 */
package ch.dorvovex.mycloud.desktop.client.directorychecker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileStoreVolumeTypeReader {
    private static final Logger LOG = LoggerFactory.getLogger(FileStoreVolumeTypeReader.class);

    private FileStoreVolumeTypeReader() {
    }

    public static boolean isNetworkDrive(FileStore fileStore) {
        LOG.debug("Could not rule out drive based on type, attempting to find more concrete type");

        @SuppressWarnings("unchecked")
        Class<? extends FileStore> fileStoreClassObject = (Class<? extends FileStore>) fileStore.getClass();
        try {
            // getDeclaredMethod searches only the concrete class, not its superclasses; a store
            // without the method ends in the NoSuchMethodException branch.
            Method volumeTypeMethod = fileStoreClassObject.getDeclaredMethod("volumeType");
            if (volumeTypeMethod == null) {
                LOG.warn("Could not find volumeType method on FileStore");
                return false;
            }

            volumeTypeMethod.setAccessible(true);
            // A result that is not an Integer makes the cast below throw ClassCastException, which
            // the last catch turns into false.
            Object invoke = volumeTypeMethod.invoke(fileStore);

            // 4 is the Windows DRIVE_REMOTE volume type
            return ((int) invoke) == 4;
        } catch (IllegalAccessException e) {
            LOG.warn("Could not access method volumeType on FileStore", e);
        } catch (InvocationTargetException e) {
            LOG.warn("Could not invoke method volumeType on FileStore", e);
        } catch (NoSuchMethodException e) {
            LOG.warn("Could not find method volumeType on FileStore", e);
        } catch (Exception e) {
            LOG.warn("Exception", e);
        }
        return false;
    }
}
