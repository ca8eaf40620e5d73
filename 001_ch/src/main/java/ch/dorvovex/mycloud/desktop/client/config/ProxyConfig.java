package ch.dorvovex.mycloud.desktop.client.config;

/**
 * Implementations set up proxy handling once, before network connections are made.
 */
public interface ProxyConfig {

    /**
     * initialize the proxy
     */
    void init();
}
