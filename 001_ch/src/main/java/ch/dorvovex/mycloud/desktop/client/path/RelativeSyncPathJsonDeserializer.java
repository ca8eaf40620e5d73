/*
 * Reads a JSON string in remote-path form and parses it with SyncPathConverter.fromRemotePath,
 * going around the CachingPathFactory cache.
 */
package ch.dorvovex.mycloud.desktop.client.path;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class RelativeSyncPathJsonDeserializer extends JsonDeserializer<RelativeSyncPath> {
    @Override
    public RelativeSyncPath deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        String remotePath = jp.readValueAs(String.class);
        return SyncPathConverter.fromRemotePath(remotePath);
    }
}
