/*
 * Immutable description of a media album. Each instance gets a random UUID, and since equals is
 * not overridden, two albums with the same identifier are still distinct objects. The
 * single-argument constructor is for an album known only by its identifier and marks it as
 * created.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Wrapper for a media album, provides the properties name, created, identifier and parentPath.
 * The last "::"-separated part of the identifier is Base64 encoded, see getDecodedIdentifier
 */
public class MediaAlbum {

    private final String name;
    private final boolean created;
    private final String identifier;
    private final String parentPath;
    private final UUID uuid;

    public MediaAlbum(String name, boolean created, String identifier, String parentPath) {
        this.name = name;
        this.created = created;
        this.identifier = identifier;
        this.parentPath = parentPath;
        this.uuid = UUID.randomUUID();
    }

    /**
     * Name and parentPath stay null, so callers of this form must not rely on them.
     */
    public MediaAlbum(String identifier) {
        this.name = null;
        this.created = true;
        this.identifier = identifier;
        this.parentPath = null;
        this.uuid = UUID.randomUUID();
    }

    public String getName() {
        return name;
    }

    public boolean isCreated() {
        return created;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getParentPath() {
        return parentPath;
    }

    public UUID getUUID() {
        return uuid;
    }

    /**
     * Decodes only the last "::" part, for example "Storage::Photos::Project::YWJj" gives "abc";
     * an identifier without "::" is decoded whole, and invalid Base64 throws
     * IllegalArgumentException.
     */
    public String getDecodedIdentifier() {
        String[] parts = identifier.split("::");
        String encoded = parts[parts.length-1];
        byte[] bytes = Base64.getDecoder().decode(encoded);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
