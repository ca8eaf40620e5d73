/*
 * Installs a JVM-wide default ProxySelector built by the proxy-vole ProxySearch from the system's
 * proxy settings, including PAC scripts.
 */
package ch.dorvovex.mycloud.desktop.client.config;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.net.ProxySelector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PacProxyConfig implements ProxyConfig {

    private static final Logger LOG = LoggerFactory.getLogger(PacProxyConfig.class);

    @Override
    public void init() {
        ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
        ProxySelector proxySelector = proxySearch.getProxySelector();
        // ProxySelector.setDefault applies the selector to every java.net connection that consults
        // the default selector, not only this client's own requests.
        ProxySelector.setDefault(proxySelector);
        LOG.debug("Installed default ProxySelector for all connections: {}", proxySelector);
    }
}
