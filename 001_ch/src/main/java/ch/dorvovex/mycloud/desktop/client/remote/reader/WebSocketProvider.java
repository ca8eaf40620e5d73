/*
 * Builds an unconnected WebSocket for the notification server URI using the application's custom
 * SSL context. Where the system proxy selector returns an HTTP proxy for that URI, the socket also
 * uses that proxy's host and port. Proxy configuration is initialized on every call before the
 * default selector is read, so each socket is built after a fresh proxy setup.
 */
package ch.dorvovex.mycloud.desktop.client.remote.reader;

import ch.dorvovex.mycloud.desktop.client.config.ProxyConfig;
import ch.dorvovex.mycloud.desktop.client.security.x509.SSLContextUtils;

import com.neovisionaries.ws.client.ProxySettings;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class WebSocketProvider {

    private static final Logger LOG = LoggerFactory.getLogger(WebSocketProvider.class);
    /**
     * Connection timeout in milliseconds, passed to the factory.
     */
    private static final int WEBSOCKET_CONNECTION_TIMEOUT = 3000;

    private final ProxyConfig proxyConfig;

    @Autowired
    public WebSocketProvider(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public WebSocket createWebSocket(String desktopNotificationServerWebSocketURI) throws IOException {
        final URI uri = UriComponentsBuilder.fromUriString(desktopNotificationServerWebSocketURI).build().toUri();
        // Runs on every call, before ProxySelector.getDefault below is read.
        proxyConfig.init();
        WebSocketFactory webSocketFactory = new WebSocketFactory();
        webSocketFactory.setConnectionTimeout(WEBSOCKET_CONNECTION_TIMEOUT);
        // The same custom SSL context backs both the factory's SSL context and its SSL socket
        // factory.
        webSocketFactory.setSSLContext(SSLContextUtils.getCustomSSLContext());
        webSocketFactory.setSSLSocketFactory(SSLContextUtils.getCustomSSLContext().getSocketFactory());

        ProxySelector proxySelector = ProxySelector.getDefault();

        final boolean hasProxy = proxySelector != null;
        if (hasProxy) {
            List<Proxy> proxyList = proxySelector.select(uri);
            // Only the first proxy that the selector lists for the URI is considered.
            Proxy proxy = proxyList.get(0);
            Proxy.Type type = proxy.type();
            SocketAddress socketAddress = proxy.address();

            LOG.info("Proxy type: {}, socketAddress: {}", type, socketAddress);

            // DIRECT and SOCKS entries are logged but leave the factory's proxy settings
            // untouched, so the socket is created without a proxy.
            boolean isHttpProxy = type == Proxy.Type.HTTP;
            if (isHttpProxy) {
                if (!(socketAddress instanceof InetSocketAddress)) {
                    throw new IllegalStateException("Unable to handle non-InetSocketAddress proxy address: " + socketAddress);
                }
                InetSocketAddress proxyAddress = (InetSocketAddress) socketAddress;
                ProxySettings proxySettings = webSocketFactory.getProxySettings();
                proxySettings.setHost(proxyAddress.getHostName());
                proxySettings.setPort(proxyAddress.getPort());
                LOG.info("HTTP Proxy settings hostname: {}, port: {} ", proxyAddress.getHostName(), proxyAddress.getPort());
            }
        }


        try {
            // The factory only creates the socket, and the caller must connect it. Because only an
            // IOException can leave this block, rethrowing ex still fits the method's throws
            // IOException clause.
            return webSocketFactory
                    .createSocket(uri);
        } catch (Exception ex) {
            LOG.error("error while creating websocket: {}", ex.getMessage(), ex);
            throw ex;
        }
    }
}
