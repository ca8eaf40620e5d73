/*
 * Stands in for the cloud service the desktop client talks to (all parts: sign-in, endpoints,
 * desktop backend, storage event streams, notification WebSocket). Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Starts the stand-in on 127.0.0.1:${cloud.port} (default 18090) with its data in ${cloud.data}
 * (default ${java.io.tmpdir}/cloud-standin). It reads no application.properties of its own, so it
 * can run in the same JVM as the client; settings come from the command line or system
 * properties, e.g. {@code --cloud.port=18091}.
 */
@SpringBootApplication
public class CloudStandinApp {

    public static final String DESKTOP_BACKEND_MARKER_HEADER = "X-MyCloud-Server-Version";

    public static void main(String[] args) {
        start(args);
    }

    /** Starts the stand-in; tests may call this in-process (cloud.port=0 picks a free port). */
    public static ConfigurableApplicationContext start(String... args) {
        SpringApplication app = new SpringApplication(CloudStandinApp.class);
        Map<String, Object> defaults = new LinkedHashMap<>();
        // Keep away from the client's application.properties when both share a classpath.
        defaults.put("spring.config.name", "cloud-standin");
        defaults.put("spring.main.banner-mode", "off");
        defaults.put("server.error.include-message", "always");
        app.setDefaultProperties(defaults);
        return app.run(args);
    }

    /** http://127.0.0.1:port of a started stand-in. */
    public static String baseUrl(ConfigurableApplicationContext context) {
        return "http://127.0.0.1:" + ((WebServerApplicationContext) context).getWebServer().getPort();
    }

    /** Only 127.0.0.1 is ever bound, on cloud.port. */
    @Bean
    @Order(Ordered.LOWEST_PRECEDENCE)
    WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> loopbackOnly(
            @Value("${cloud.port:18090}") int port) {
        return factory -> {
            try {
                factory.setAddress(java.net.InetAddress.getByName("127.0.0.1"));
            } catch (java.net.UnknownHostException e) {
                throw new IllegalStateException(e);
            }
            factory.setPort(port);
        };
    }

    @Bean
    SerializerUtils serializerUtils() {
        return new SerializerUtils();
    }

    /** Every desktop-backend reply carries the marker header the client checks. */
    @Bean
    FilterRegistrationBean<Filter> desktopBackendMarker() {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>();
        registration.setFilter((request, response, chain) -> {
            ((HttpServletResponse) response).setHeader(DESKTOP_BACKEND_MARKER_HEADER, "DesktopBackend");
            chain.doFilter(request, response);
        });
        registration.addUrlPatterns("/db/*");
        return registration;
    }
}
