/*
 * Stands in for the cloud service (the notification WebSocket's refusal of an outdated desktop
 * client). Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.math.BigInteger;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * With the setting cloud.client.min-version (unset by default: every client is let in), a
 * WebSocket handshake on /ws whose User-Agent names an older client version
 * ("Example.Desktop.WebSocket.Client/&lt;version&gt; ...") is answered 426 Upgrade Required. A
 * User-Agent without a version is let in.
 */
@Configuration
public class ClientVersionGate {

    private static final Logger LOG = LoggerFactory.getLogger(ClientVersionGate.class);

    @Bean
    FilterRegistrationBean<Filter> outdatedClientRefusal(@Value("${cloud.client.min-version:}") String minVersion) {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>();
        registration.setFilter((request, response, chain) -> {
            String userAgent = ((HttpServletRequest) request).getHeader("User-Agent");
            String version = clientVersion(userAgent);
            if (!minVersion.isBlank() && version != null && older(version, minVersion.trim())) {
                LOG.info("WebSocket handshake of outdated client refused (426): {}", userAgent);
                ((HttpServletResponse) response).sendError(426, "Client version " + version + " is below " + minVersion);
                return;
            }
            chain.doFilter(request, response);
        });
        registration.addUrlPatterns("/ws", "/ws/*");
        return registration;
    }

    /** The version after the first '/' of the User-Agent, up to the next space. */
    private static String clientVersion(String userAgent) {
        if (userAgent == null || userAgent.indexOf('/') < 0) {
            return null;
        }
        String rest = userAgent.substring(userAgent.indexOf('/') + 1);
        int space = rest.indexOf(' ');
        String version = space < 0 ? rest : rest.substring(0, space);
        return version.matches("\\d+(\\.\\d+)*") ? version : null;
    }

    /** Dotted numbers compared part by part; a missing part counts as 0. */
    private static boolean older(String version, String minVersion) {
        String[] a = version.split("\\.");
        String[] b = minVersion.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            BigInteger x = new BigInteger(i < a.length ? a[i] : "0");
            BigInteger y = new BigInteger(i < b.length && b[i].matches("\\d+") ? b[i] : "0");
            if (x.compareTo(y) != 0) {
                return x.compareTo(y) < 0;
            }
        }
        return false;
    }
}
