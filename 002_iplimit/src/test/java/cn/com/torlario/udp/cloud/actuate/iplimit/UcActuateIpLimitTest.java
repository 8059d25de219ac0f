package cn.com.torlario.udp.cloud.actuate.iplimit;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.torlario.udp.cloud.commons.license.UcLicenseApplicationListener;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * The actuator IP whitelist on a servlet and on a WebFlux server.
 */
class UcActuateIpLimitTest {

    private final TestRestTemplate http = new TestRestTemplate();

    @ParameterizedTest
    @EnumSource(value = WebApplicationType.class, names = {"SERVLET", "REACTIVE"})
    void actuatorIsLimitedToWhiteIps(WebApplicationType type) {
        SpringApplication app = new SpringApplication(App.class);
        app.setWebApplicationType(type);
        app.setListeners(app.getListeners().stream().filter(l -> !(l instanceof UcLicenseApplicationListener))
                .collect(Collectors.toList()));
        try (ConfigurableApplicationContext ctx = app.run("--server.port=0",
                "--udp.cloud.actuate-ip-limit.white-ips=192.0.2.1", "--udp.cloud.actuate-ip-limit.with-proxy=true")) {
            String base = "http://127.0.0.1:" + ctx.getEnvironment().getProperty("local.server.port");
            UcActuateIpLimitProperties properties = ctx.getBean(UcActuateIpLimitProperties.class);

            assertThat(status(base + "/actuator/health", null)).isEqualTo(403);
            assertThat(status(base + "/actuator/health", "192.0.2.1")).isEqualTo(200);
            // Paths outside the actuator are not limited: the request reaches normal handling and
            // gets 404, not 403.
            assertThat(status(base + "/nowhere", null)).isEqualTo(404);

            properties.setWithProxy(false);
            assertThat(status(base + "/actuator/health", "192.0.2.1")).isEqualTo(403);
            // The leading space does not stop the match, so white IP entries are trimmed before
            // comparing.
            properties.setWhiteIps(Collections.singletonList(" 127.0.0.1"));
            assertThat(status(base + "/actuator/health", null)).isEqualTo(200);
        }
    }

    /**
     * TestRestTemplate does not throw on 4xx, so the numeric status comes back for every case.
     */
    private int status(String url, String forwardedFor) {
        HttpHeaders headers = new HttpHeaders();
        if (forwardedFor != null) {
            headers.add("X-Forwarded-For", forwardedFor);
        }
        return http.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getStatusCodeValue();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }
}
