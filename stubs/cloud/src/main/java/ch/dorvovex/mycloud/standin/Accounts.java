/*
 * Stands in for the cloud service (identity): plain user accounts, one-time sign-in codes and
 * bearer tokens. Not a rebuilt identity service and not the real one.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import ch.dorvovex.mycloud.desktop.commons.websocket.EditionChangedRequestMessagePayload;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Anyone who types a user name on the login page gets (or re-uses) that account. Accounts,
 * codes and tokens are kept in &lt;cloud.data&gt;/accounts.json. Every account is on the one unpaid
 * primary edition with no feature ids; only {@link #grantFeature} (an in-process Java call made
 * by a test) adds feature ids, and those are kept in memory only.
 */
@Component
public class Accounts {

    /** A user as /me describes it. */
    public static class Account {
        public String identifier;
        public String userName;
        public String firstName;
        public String lastName;
        public String email;
        public String analyticsIdentifier;

        public Account() {
        }
    }

    /** What accounts.json holds. */
    public static class State {
        public Map<String, Account> accounts = new LinkedHashMap<>();
        /** token -> [userId, expiry ms] */
        public Map<String, Grant> tokens = new LinkedHashMap<>();
        /** one-time code -> [userId, expiry ms] */
        public Map<String, Grant> codes = new LinkedHashMap<>();
    }

    public static class Grant {
        public String userId;
        public long expires;

        public Grant() {
        }

        Grant(String userId, long expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }

    private static final long CODE_TTL_MS = 10 * 60 * 1000L;

    private final Path file;
    private final SerializerUtils json;
    private final NotificationPush push;
    private final long tokenTtlMs;
    private final long defaultStorageLimit;
    private final long defaultMaxFileSize;
    private final SecureRandom random = new SecureRandom();
    private final State state;
    private final Map<String, Set<String>> features = new ConcurrentHashMap<>();
    private final Map<String, Long> storageLimits = new ConcurrentHashMap<>();

    public Accounts(@Value("${cloud.data:${java.io.tmpdir}/cloud-standin}") String dataDir,
                    @Value("${cloud.token-ttl-seconds:2592000}") long tokenTtlSeconds,
                    @Value("${cloud.storage-limit:10737418240}") long storageLimit,
                    @Value("${cloud.max-file-size:3221225472}") long maxFileSize,
                    SerializerUtils json, NotificationPush push) {
        this.file = Path.of(dataDir).resolve("accounts.json");
        this.json = json;
        this.push = push;
        this.tokenTtlMs = tokenTtlSeconds * 1000L;
        this.defaultStorageLimit = storageLimit;
        this.defaultMaxFileSize = maxFileSize;
        this.state = load();
    }

    /** The account of this user name, created on first use; the Identifier is stable per name. */
    public synchronized Account account(String userName) {
        String name = userName.trim();
        String key = name.toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            throw new IllegalArgumentException("Empty user name");
        }
        Account a = state.accounts.get(key);
        if (a == null) {
            a = new Account();
            a.identifier = UUID.nameUUIDFromBytes(("user:" + key).getBytes(StandardCharsets.UTF_8)).toString();
            a.analyticsIdentifier = UUID.nameUUIDFromBytes(("analytics:" + key).getBytes(StandardCharsets.UTF_8)).toString();
            a.userName = name;
            String local = name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
            String[] parts = local.split("[._ ]+", 2);
            a.firstName = capitalize(parts[0]);
            a.lastName = parts.length > 1 ? capitalize(parts[1]) : "";
            a.email = name.contains("@") ? name : key.replaceAll("[^a-z0-9._-]", "_") + "@example.invalid";
            state.accounts.put(key, a);
            save();
        }
        return a;
    }

    public synchronized Account byId(String userId) {
        for (Account a : state.accounts.values()) {
            if (a.identifier.equals(userId)) {
                return a;
            }
        }
        return null;
    }

    /** A new one-time sign-in code for this user name (valid ten minutes). */
    public synchronized String newCode(String userName) {
        String code = randomHex(16);
        state.codes.put(code, new Grant(account(userName).identifier, System.currentTimeMillis() + CODE_TTL_MS));
        save();
        return code;
    }

    /** Redeems a code: a new bearer token, or null for an unknown, used or expired code. */
    public synchronized String exchangeCode(String code) {
        Grant g = code == null ? null : state.codes.remove(code);
        dropExpired();
        if (g == null || g.expires < System.currentTimeMillis()) {
            save();
            return null;
        }
        String token = randomHex(24);
        state.tokens.put(token, new Grant(g.userId, System.currentTimeMillis() + tokenTtlMs));
        save();
        return token;
    }

    /** The account a bearer token belongs to, or null. */
    public synchronized Account byToken(String token) {
        Grant g = token == null ? null : state.tokens.get(token);
        if (g == null || g.expires < System.currentTimeMillis()) {
            return null;
        }
        return byId(g.userId);
    }

    /** Seconds until the token expires (0 if unknown). */
    public synchronized long expiresIn(String token) {
        Grant g = state.tokens.get(token);
        return g == null ? 0 : Math.max(0, (g.expires - System.currentTimeMillis()) / 1000);
    }

    /** Ends a token; false if it was not valid. */
    public synchronized boolean revokeToken(String token) {
        boolean valid = byToken(token) != null;
        state.tokens.remove(token);
        save();
        return valid;
    }

    /** For a test's in-process call only: adds a feature id to the user's primary edition. */
    public void grantFeature(String userName, String featureIdentifier) {
        Account a = account(userName);
        features.computeIfAbsent(a.identifier, k -> new LinkedHashSet<>()).add(featureIdentifier);
        push.send(a.identifier, new EditionChangedRequestMessagePayload());
    }

    /** For a test's in-process call only: removes a granted feature id. */
    public void revokeFeature(String userName, String featureIdentifier) {
        Account a = account(userName);
        Set<String> set = features.get(a.identifier);
        if (set != null && set.remove(featureIdentifier)) {
            push.send(a.identifier, new EditionChangedRequestMessagePayload());
        }
    }

    public List<String> features(Account account) {
        return new ArrayList<>(features.getOrDefault(account.identifier, Set.of()));
    }

    /** For a test's in-process call: a smaller (or larger) storage limit for one user. */
    public void setStorageLimit(String userName, long bytes) {
        storageLimits.put(account(userName).identifier, bytes);
    }

    public long storageLimit(Account account) {
        return storageLimits.getOrDefault(account.identifier, defaultStorageLimit);
    }

    public long maxFileSize(Account account) {
        return defaultMaxFileSize;
    }

    private void dropExpired() {
        long now = System.currentTimeMillis();
        state.codes.values().removeIf(g -> g.expires < now);
        state.tokens.values().removeIf(g -> g.expires < now);
    }

    private State load() {
        if (Files.exists(file)) {
            try {
                return json.toObject(Files.readString(file, StandardCharsets.UTF_8), State.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new State();
    }

    private void save() {
        FileStore.writeAtomically(file, json.toJSON(state));
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }
}
