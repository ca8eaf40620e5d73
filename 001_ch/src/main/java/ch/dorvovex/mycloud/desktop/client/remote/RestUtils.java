/*
 * Turns an exception caught around a remote call into an application response instead of letting
 * it escape. Each of the two public methods walks a fixed chain of instanceof checks. It picks a
 * category string such as "Communication", "IllegalState" or "FileNotFound" plus a detail text,
 * hands both to the caller's createResponse function and returns its result. Runtime exceptions
 * that match no category are rethrown unchanged, and other checked exceptions are wrapped. The
 * general variant also rebuilds all four HTTP client providers with the current bearer token on
 * connection and SSL failures, while the data-export variant keeps the same mapping without
 * touching the clients.
 */
package ch.dorvovex.mycloud.desktop.client.remote;

import ch.dorvovex.mycloud.desktop.client.httpclient.BackgroundHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.DesktopBackendHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.IdentityHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.StorageHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.function.BiFunction;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestUtils {

    private static final Logger LOG = LoggerFactory.getLogger(RestUtils.class);
    /**
     * The four client providers are used only to re-run init with the bearer token, and the
     * settings provider supplies that token at the moment of failure.
     */
    private final SettingsProvider settingsProvider;
    private final BackgroundHttpClientProvider backgroundHttpClientProvider;
    private final DesktopBackendHttpClientProvider desktopBackendHttpClientProvider;
    private final StorageHttpClientProvider storageHttpClientProvider;
    private final IdentityHttpClientProvider identityHttpClientProvider;

    @Autowired
    public RestUtils(SettingsProvider settingsProvider, BackgroundHttpClientProvider backgroundHttpClientProvider,
                     DesktopBackendHttpClientProvider desktopBackendHttpClientProvider, StorageHttpClientProvider storageHttpClientProvider,
                     IdentityHttpClientProvider identityHttpClientProvider) {
        this.settingsProvider = settingsProvider;
        this.backgroundHttpClientProvider = backgroundHttpClientProvider;
        this.desktopBackendHttpClientProvider = desktopBackendHttpClientProvider;
        this.storageHttpClientProvider = storageHttpClientProvider;
        this.identityHttpClientProvider = identityHttpClientProvider;
    }

    /**
     * The order of the checks matters because several handled types are subclasses of later ones:
     * ConnectionPoolTimeoutException extends ConnectTimeoutException, SSLHandshakeException
     * extends SSLException, HttpHostConnectException is a SocketException, and
     * FileNotFoundException and the socket exceptions are IOExceptions. Moving a broader check
     * earlier would change the category or skip the client reinitialization. Example: an
     * UnknownHostException with message "api" reinitializes the clients and yields
     * createResponse("Communication", "Client side. Proxy changed? No internet? class
     * java.net.UnknownHostException, api").
     */
    public <T> T getResponseMessageOrRethrow(Exception e, BiFunction<String, String, T> createResponse) {
        LOG.debug("Handling exception of class: {}, message: {}", e.getClass(), e.getMessage());
        // Only the exact message "Connection pool shut down" is mapped; any other
        // IllegalStateException falls through every check below and is rethrown as a
        // RuntimeException.
        if (e instanceof IllegalStateException) {
            String exceptionMessage = e.getMessage();
            if ("Connection pool shut down".equals(exceptionMessage)) {
                return createResponse.apply("IllegalState", "Client side: " + e.getClass() + ", " + e.getMessage());
            }
        }
        // Checked before its superclass ConnectTimeoutException, so pool exhaustion gets its own
        // category and does not trigger client reinitialization.
        if (e instanceof ConnectionPoolTimeoutException) {
            return createResponse.apply("Communication - ConnectionPoolTimeoutException", "Client side: " + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof SSLHandshakeException) {
            // Handshake failures get the same client rebuild as the next branch but a distinct
            // "SSL issue" message; this branch must come before the SSLException test, which would
            // otherwise catch them.
            Settings settings = settingsProvider.get();
            String bearerToken = settings.getBearerToken();
            backgroundHttpClientProvider.init(bearerToken);
            desktopBackendHttpClientProvider.init(bearerToken);
            storageHttpClientProvider.init(bearerToken);
            identityHttpClientProvider.init(bearerToken);
            return createResponse.apply("Communication", "Client side. SSL issue" + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof HttpHostConnectException || e instanceof UnknownHostException || e instanceof SSLException || e instanceof ConnectTimeoutException) {
            // Reinitialize the HTTP clients, e.g. after a proxy change
            Settings settings = settingsProvider.get();
            // The token is read fresh from settings at failure time, so every client rebuilt here
            // carries the credentials current at that moment.
            String bearerToken = settings.getBearerToken();
            backgroundHttpClientProvider.init(bearerToken);
            desktopBackendHttpClientProvider.init(bearerToken);
            storageHttpClientProvider.init(bearerToken);
            identityHttpClientProvider.init(bearerToken);
            // (Proxy changed?) / No Internet? / Clock not in sync with server (SSL) / Communication,
            return createResponse.apply("Communication", "Client side. Proxy changed? No internet? " + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof SerializerException || e instanceof SocketException
                || e instanceof ConnectionClosedException || e instanceof SocketTimeoutException
                || e instanceof NoHttpResponseException) {
            /*
             * Communication issues...
             * */
            return createResponse.apply("Communication", "Client side: " + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof FileNotFoundException) {
            /*
             * The file was removed from the temp directory during the upload.
             * */
            return createResponse.apply("FileNotFound", "File (from temp directory) was removed while it was under upload: " + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof IOException) {
            // Other client side I/O errors; the stack trace is included in the response
            return createResponse.apply("Communication", "Client side: " + e.getClass() + ", " + e.getMessage() + ", stackTrace: " + ExceptionUtils.getStackTrace(e));
        } else if (e instanceof IndexOutOfBoundsException && e.getMessage() == null) {
            // Only an IndexOutOfBoundsException without a message counts as a communication
            // problem; one with a message is rethrown by the next branch.
            return createResponse.apply("Communication", "Client side: " + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof RuntimeException) {
            // Unmapped unchecked exceptions propagate as they are, so the caller sees the original
            // type and stack trace.
            throw (RuntimeException) e;
        }
        // Reached only by a checked exception outside the handled IOException family and
        // SerializerException, for example an InterruptedException; the original is kept as the
        // cause.
        throw new IllegalStateException("Unhandled state", e);
    }

    /**
     * Same classification and categories as getResponseMessageOrRethrow, but it never calls init
     * on the HTTP client providers, so a data-export failure leaves the shared clients as they
     * are.
     */
    public <T> T getResponseMessageOrRethrowForDataExport(Exception e, BiFunction<String, String, T> createResponse) {
        LOG.debug("getResponseMessageOrRethrowForDataExport - Handling exception of class: {}, message: {}", e.getClass(), e.getMessage());
        if (e instanceof IllegalStateException) {
            String exceptionMessage = e.getMessage();
            if ("Connection pool shut down".equals(exceptionMessage)) {
                return createResponse.apply("IllegalState", "Client side: " + e.getClass() + ", " + e.getMessage());
            }
        }
        if (e instanceof ConnectionPoolTimeoutException) {
            return createResponse.apply("Communication - ConnectionPoolTimeoutException", "Client side: " + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof SSLHandshakeException) {
            // Returns the handshake-specific message without the client rebuild that the general
            // variant performs.
            return createResponse.apply("Communication", "Client side. SSL issue" + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof HttpHostConnectException || e instanceof UnknownHostException || e instanceof SSLException || e instanceof ConnectTimeoutException) {
            // (Proxy changed?) / No Internet? / Clock not in sync with server (SSL) / Communication,
            return createResponse.apply("Communication", "Client side. Proxy changed? No internet? " + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof SerializerException || e instanceof SocketException
                || e instanceof ConnectionClosedException || e instanceof SocketTimeoutException
                || e instanceof NoHttpResponseException) {
            /*
             * Communication issues...
             * */
            return createResponse.apply("Communication", "Client side: " + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof FileNotFoundException) {
            /*
             * The file was removed from the temp directory during the upload.
             * */
            return createResponse.apply("FileNotFound", "File (from temp directory) was removed while it was under upload: " + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof IOException) {
            // Other client side I/O errors; the stack trace is included in the response
            return createResponse.apply("Communication", "Client side: " + e.getClass() + ", " + e.getMessage() + ", stackTrace: " + ExceptionUtils.getStackTrace(e));
        } else if (e instanceof IndexOutOfBoundsException && e.getMessage() == null) {
            return createResponse.apply("Communication", "Client side: " + e.getClass() + ", " + e.getMessage());
        } else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        // As in the general variant, only non-runtime exceptions outside the handled types arrive
        // here, wrapped with the original as the cause.
        throw new IllegalStateException("Unhandled state", e);
    }
}
