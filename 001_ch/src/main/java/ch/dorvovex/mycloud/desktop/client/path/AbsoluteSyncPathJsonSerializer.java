/*
 * Writes an AbsoluteSyncPath as one JSON string, the platform form produced by asJavaPath, so the
 * FILE or DIRECTORY type is not stored.
 */
package ch.dorvovex.mycloud.desktop.client.path;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class AbsoluteSyncPathJsonSerializer extends JsonSerializer<AbsoluteSyncPath> {
    @Override
    public void serialize(AbsoluteSyncPath value, JsonGenerator jgen, SerializerProvider serializers) throws IOException {
        jgen.writeString(value.asJavaPath().toString());
    }
}
