/*
 * Copies an object by serializing it to JSON and reading it back as the given class, so the copy
 * holds only what the serializer writes.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeepCopy {

    private final SerializerUtils serializerUtils;

    @Autowired
    public DeepCopy(SerializerUtils serializerUtils) {
        this.serializerUtils = serializerUtils;
    }

    public <T> T deepCopy(T object, Class<T> clazz) {
        try {
            String json = serializerUtils.toJSON(object);

            return serializerUtils.toObject(json, clazz);
        } catch (Exception e) {
            // Any serializer failure becomes an unchecked exception carrying the object's string
            // form.
            throw new IllegalStateException("Failed to deep-copy object: " + object, e);
        }
    }

}
