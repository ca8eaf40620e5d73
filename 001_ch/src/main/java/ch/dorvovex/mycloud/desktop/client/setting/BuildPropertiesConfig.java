/*
 * Adds build.properties from the classpath to the Spring environment and registers the configurer
 * that resolves ${...} placeholders such as those in @Value.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
@PropertySource({"classpath:build.properties"})
public class BuildPropertiesConfig {

    // Declared static so Spring can create this post-processor before the configuration class
    // itself is instantiated.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }
}
