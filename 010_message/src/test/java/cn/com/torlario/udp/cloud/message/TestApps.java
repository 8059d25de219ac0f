package cn.com.torlario.udp.cloud.message;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts a test application the way a user's starts. udp-cloud-message does not bring in the
 * licence listener (udp-cloud-commons), so none is on this module's test classpath.
 */
final class TestApps {

    private TestApps() {
    }

    static ConfigurableApplicationContext run(Class<?> source, String... args) {
        SpringApplication app = new SpringApplication(source);
        app.setWebApplicationType(WebApplicationType.NONE);
        return app.run(args);
    }
}
