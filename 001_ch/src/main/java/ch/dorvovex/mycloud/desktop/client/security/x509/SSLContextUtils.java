/*
 * Builds a single TLSv1.2 SSLContext whose only trust manager is a MergedX509TrustManager, which
 * joins the JVM default trust store with trust managers made from operating-system key stores. The
 * context is created once, during class initialization, and that step also installs its socket
 * factory as the HttpsURLConnection default; init then also makes it the JVM-wide default
 * SSLContext. Any exception during creation, including one for an unsupported operating system, is
 * logged and replaced by the library default context from SSLContexts.createDefault.
 */
package ch.dorvovex.mycloud.desktop.client.security.x509;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.SystemUtils;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SSLContextUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SSLContextUtils.class);
    /**
     * The initializer runs on first use of the class, so even a call to getCustomSSLContext
     * already changes the HttpsURLConnection default.
     */
    private static final SSLContext CUSTOM_SSL_CONTEXT = createCustomSSLContext();

    private SSLContextUtils() {
    }

    public static void init() {
        // Code that uses SSLContext.getDefault sees the custom context only after this call.
        SSLContext.setDefault(CUSTOM_SSL_CONTEXT);
    }

    public static SSLContext getCustomSSLContext() {
        return CUSTOM_SSL_CONTEXT;
    }

    private static SSLContext createCustomSSLContext() {
        try {
            MergedX509TrustManager mergedX509TrustManager = new MergedX509TrustManager(getDefaultTrustManager(), getCustomTrustManagers());
            LOG.info("Number of custom trust managers in MergedX509TrustManager: {}", mergedX509TrustManager.getCustomTrustManagers().size());

            final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // With null key managers and a null random source, those parts come from the provider
            // defaults, and the merged manager is the only trust manager.
            sslContext.init(null, new TrustManager[]{mergedX509TrustManager}, null);

            LOG.info("Using {} for backend connections", sslContext.getProtocol());
            printProtocols(sslContext);

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // This runs only after all earlier steps succeed, so a failure before it leaves the
            // HttpsURLConnection default unchanged while the fallback context is returned.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

            LOG.info("CustomSSLContext initialized");
            return sslContext;
        } catch (Exception e) {
            LOG.error("CustomSSLContext initialization failed. Returning default context.", e);
            return SSLContexts.createDefault();
        }
    }

    private static void printProtocols(SSLContext sslContext) throws IOException {
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        // An unconnected socket is enough to read the enabled protocol list, and it is closed
        // right after.
        SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket();
        StringBuilder enabledProtocols = new StringBuilder("Enabled Secure Sockets protocols: ");
        for (String protocol : socket.getEnabledProtocols()) {
            enabledProtocols.append(protocol).append(' ');
        }
        socket.close();
        LOG.info(enabledProtocols.toString());
    }

    private static X509TrustManager getDefaultTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        final TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory load the JVM default trust store.
        defaultTrustManagerFactory.init((KeyStore) null);
        return Arrays.stream(defaultTrustManagerFactory.getTrustManagers())
                .filter(X509TrustManager.class::isInstance)
                .map(X509TrustManager.class::cast)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Must not happen"));
    }

    private static List<X509TrustManager> getCustomTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
        final List<X509TrustManager> customTrustManagers = new ArrayList<>();
        List<KeyStore> keyStores = readKeyStores();

        for (KeyStore keyStore : keyStores) {
            // Each store gets its own factory, so every operating-system store becomes a separate
            // trust manager that MergedX509TrustManager tries on its own.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            Arrays.stream(trustManagerFactory.getTrustManagers())
                    .filter(X509TrustManager.class::isInstance)
                    .map(X509TrustManager.class::cast)
                    .forEach(customTrustManagers::add);
        }
        return customTrustManagers;
    }

    /**
     * Only Windows and macOS have an OS store; Linux has none and adds no store to the JVM's own.
     * Other systems throw, which createCustomSSLContext catches, falling back to the default
     * context.
     */
    private static List<KeyStore> readKeyStores() {
        if (SystemUtils.IS_OS_WINDOWS) {
            // Map.of has no fixed iteration order, so the order of the Windows stores, and thus
            // which store's exception MergedX509TrustManager reports last, can vary between runs.
            return readKeyStores(Map.of("Windows-ROOT", "SunMSCAPI",
                    "Windows-MY", "SunMSCAPI",
                    "Windows-CA", "SunMSCAPI"));
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            return readKeyStores(Map.of("KeychainStore", "Apple"));
        } else if (SystemUtils.IS_OS_LINUX) {
            return List.of();
        } else {
            throw new IllegalStateException("Unsupported OS: " + SystemUtils.OS_NAME);
        }
    }

    private static List<KeyStore> readKeyStores(Map<String, String> typeProviderKeyValuePairs) {
        List<KeyStore> keyStores = new ArrayList<>();
        for (Map.Entry<String, String> typeProviderPair : typeProviderKeyValuePairs.entrySet()) {
            try {
                final String type = typeProviderPair.getKey();
                final String provider = typeProviderPair.getValue();
                KeyStore keyStore = KeyStore.getInstance(type, provider);
                // These operating-system store types are loaded with no stream and no password.
                keyStore.load(null, null);
                // Empty stores are skipped, so they contribute no trust manager.
                if (keyStore.size() > 0) {
                    keyStores.add(keyStore);
                }
            } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException e) {
                // A store that cannot be opened is logged at debug level and skipped, and the
                // remaining stores are still read.
                LOG.debug("Failed to read keyStore", e);
            }
        }
        return keyStores;
    }

}
