/*
 * Starts the whole application against an in-process Nacos config server, after publishing a flow
 * rule to it. It then checks the defaults the Sentinel starter puts in the environment, and that
 * the rule, read through the Nacos data source, blocks the first GET /some/1 with 429.
 */
package cn.com.torlario.udp.cloud.sentinel;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.torlario.udp.cloud.commons.license.UcLicenseApplicationListener;
import cn.com.torlario.udp.stubs.nacos.NacosConfigServerStub;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

class UcSentinelBootstrapTest {

    @Test
    void defaultsAndNacosFlowRule() throws Exception {
        // Port 0 lets the server pick a free port, which getPort() reports.
        NacosConfigServerStub nacos = NacosConfigServerStub.start(0);
        // a flow rule letting no request of GET:/some/{id} through, read by the app's Nacos data source
        TestRestTemplate rest = new TestRestTemplate();
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("dataId", "demo-udp-service-flow-in.json");
        // Count 0 lets no request through, and the resource name has the "METHOD:pattern" form
        // that UcSentinelWebInterceptor produces.
        form.add("content", "[{\"resource\":\"GET:/some/{id}\",\"count\":0}]");
        // The rule is published before the application starts, so the data source finds it on its
        // first read. Its data id follows the same pattern as the system one asserted below, built
        // from the application name "demo".
        rest.postForObject("http://127.0.0.1:" + nacos.getPort() + "/nacos/v1/cs/configs", form, String.class);
        SpringApplication app = new SpringApplication(App.class);
        // The licence listener is removed; otherwise the licence check ends startup, as
        // LicenceCheckTest shows.
        app.setListeners(app.getListeners().stream().filter(l -> !(l instanceof UcLicenseApplicationListener))
                .collect(Collectors.toList()));
        try (ConfigurableApplicationContext ctx = app.run("--server.port=0", "--spring.application.name=demo",
                "--spring.cloud.nacos.config.server-addr=127.0.0.1:" + nacos.getPort(), "--feign.sentinel.enabled=false")) {
            Environment env = ctx.getEnvironment();
            assertThat(env.getProperty("spring.cloud.sentinel.http-method-specify")).isEqualTo("true");
            assertThat(env.getProperty("spring.cloud.sentinel.web-context-unify")).isEqualTo("false");
            assertThat(env.getProperty("management.health.sentinel.enabled")).isEqualTo("false");
            assertThat(env.getProperty("feign.sentinel.enabled")).isEqualTo("false");
            assertThat(env.getProperty("spring.cloud.sentinel.datasource.system.nacos.data-id")).isEqualTo("demo-udp-service-system.json");

            String url = "http://127.0.0.1:" + ((ServletWebServerApplicationContext) ctx).getWebServer().getPort();
            // Even the first request gets 429, because the rule's count of 0 admits none.
            assertThat(rest.getForEntity(url + "/some/1", String.class).getStatusCodeValue()).isEqualTo(429);
        }
        finally {
            // The server is stopped even when an assertion fails; try-with-resources has already
            // closed the context by then.
            nacos.stop();
        }
    }

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @RestController
    static class App {
        @GetMapping("/some/{id}")
        String some(@PathVariable String id) {
            return id;
        }
    }
}
