/*
 * Writes a RelativeSyncPath as one JSON string in remote-path form from
 * SyncPathConverter.toRemotePath, the reverse of RelativeSyncPathJsonDeserializer.
 */
package ch.dorvovex.mycloud.desktop.client.path;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class RelativeSyncPathJsonSerializer extends JsonSerializer<RelativeSyncPath> {

    @Override
    public void serialize(RelativeSyncPath value, JsonGenerator jgen, SerializerProvider serializers) throws IOException {
        jgen.writeString(SyncPathConverter.toRemotePath(value));
    }
}
