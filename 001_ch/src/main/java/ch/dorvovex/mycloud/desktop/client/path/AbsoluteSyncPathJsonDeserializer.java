/*
 * Reads a JSON string and parses it as a platform Path into an AbsoluteSyncPath typed DIRECTORY,
 * whatever it pointed to when it was written; the string must be absolute for the root lookup to
 * succeed.
 */
package ch.dorvovex.mycloud.desktop.client.path;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.nio.file.Paths;

public class AbsoluteSyncPathJsonDeserializer extends JsonDeserializer<AbsoluteSyncPath> {
    @Override
    public AbsoluteSyncPath deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        String absolutePath = jp.readValueAs(String.class);
        return AbsoluteSyncPath.createDirectoryFromFileSystemPath(Paths.get(absolutePath));
    }
}
