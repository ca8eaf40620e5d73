/*
 * Answers questions about local paths through java.io.File and java.nio checks, and reads a byte
 * range from a file. The read reports failure as an empty Optional instead of throwing, except
 * when the requested length cannot fit in a Java array.
 */
package ch.dorvovex.mycloud.desktop.client.util.file.common;

import ch.dorvovex.mycloud.desktop.client.util.file.FileReadUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StandardFileReadUtils implements FileReadUtils {
    private static final Logger LOG = LoggerFactory.getLogger(StandardFileReadUtils.class);

    @Override
    public boolean isPathAccessibleAndFree(Path absolutePath) {
        try {
            // toRealPath resolves symbolic links and throws NoSuchFileException when the path does
            // not exist. Success therefore means something is there, so the result is false unless
            // the entry vanishes before the next line.
            Path realAbsolutePath = absolutePath.toRealPath();
            return !realAbsolutePath.toFile().exists();
        } catch (NoSuchFileException e) {
            return true; //we know it doesn't exist
        } catch (AccessDeniedException e) {
            return false; //we know it exist but isn't accessible
        } catch (IOException e) {
            return false; //we don't know if it exist
        }
    }

    @Override
    public long readFileLength(Path path) {
        // File.length gives 0 for a missing path instead of throwing, so 0 is also what callers
        // see for a file that does not exist.
        return path.toFile().length();
    }

    @Override
    public boolean existsAsFileOnSystem(Path path) {
        return path.toFile().isFile();
    }

    @Override
    public boolean isPathTaken(Path path) {
        File file = path.toFile();
        return file.exists();
    }

    @Override
    public boolean existsOnSystem(Path path) {
        return path.toFile().exists();
    }

    @Override
    public boolean existsAsDirectoryOnSystem(Path path) {
        return path.toFile().isDirectory();
    }

    @Override
    public Optional<byte[]> readFileBytes(Path path, long start, long length) {
        // The cast to int below needs this bound. For example, a length of 3,000,000,000 throws
        // here before the file is opened.
        if (length > Integer.MAX_VALUE) {
            throw new IllegalStateException("Length must be less or equal to Integer.MAX_VALUE");
        }

        File file = path.toFile();
        // Mode "r" opens read-only, and a missing file surfaces as FileNotFoundException, handled
        // below.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")){
            randomAccessFile.seek(start);
            long fileLength = randomAccessFile.length();
            // This rejects ranges running past the current end. Example: for a 100-byte file,
            // start 90 with length 20 needs 110 bytes, so the IOException is caught below and
            // empty is returned.
            if(randomAccessFile.length() < (start + length)) {
                throw new IOException("File changed unexpectedly. Read start: " + start + ", length: " + length + ", actual file length: " +fileLength);
            }
            byte[] bytes = new byte[(int)length];
            // readFully keeps reading until the buffer is filled and throws if the file ends first,
            // which yields empty.
            randomAccessFile.readFully(bytes, 0, (int)length);
            return Optional.of(bytes);
        } catch (FileNotFoundException e) {
            LOG.warn("File not found: {}, exception: {}", path, e.getMessage());
            return Optional.empty();
        } catch (IOException e) {
            LOG.warn("Failed to read segment of file: {}, exception: {}", path, e.getMessage());
            return Optional.empty();
        }
    }
}
