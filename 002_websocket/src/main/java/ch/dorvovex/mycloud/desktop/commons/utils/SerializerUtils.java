package ch.dorvovex.mycloud.desktop.commons.utils;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.stereotype.Component;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

/**
 * The JSON mapper shared by the client's settings, REST calls and messages. Every failure is
 * reported as an unchecked SerializerException.
 */
@Component
public class SerializerUtils {

    // Set up like the WebSocket reader's mapper; replies and stored settings may carry properties
    // a class does not know, and some request bodies have no properties at all.
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * A null object is written as the JSON text null and does not throw.
     */
    public String toJSON(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // The object is never null here, because null never fails to write.
            throw new SerializerException("Cannot write JSON of " + object.getClass().getName(), e);
        }
    }

    /**
     * Empty input fails and is reported as a SerializerException. The JSON text null gives null.
     */
    public <T> T toObject(String json, Class<T> type) {
        try {
            // JsonProcessingException is an IOException, so this one catch covers both parse and
            // mapping errors.
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new SerializerException("Cannot read " + type.getName() + " from JSON", e);
        }
    }

    /**
     * With Jackson's defaults the stream is closed after reading.
     */
    public <T> T toObject(InputStream json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new SerializerException("Cannot read " + type.getName() + " from JSON", e);
        }
    }

    /**
     * Reads a JSON array; the type is the array class, such as Item[].class.
     */
    public <T> T toListOfObjects(InputStream json, Class<T> arrayType) {
        // Despite the name, this returns an array and not a List. A non-array type simply reads a
        // single object.
        return toObject(json, arrayType);
    }

}
