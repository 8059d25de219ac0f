/*
 * Boots a full servlet application once for the class, with the release strategy on and the
 * "ucloadbalancer" actuator endpoint exposed. The application calls its own /echo through a Feign
 * client ("fsvc") and through a @LoadBalanced RestTemplate ("rsvc"). Instances gives every client
 * two instances on this server's port that differ only by host name, so the echoed Host header
 * shows which instance was chosen. The tests check that an incoming X-Udp-Version header steers
 * each client to its version and is passed on, and that the endpoint lists the client names.
 */
package cn.com.torlario.udp.cloud.strategy;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.torlario.udp.cloud.commons.license.UcLicenseApplicationListener;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.loadbalancer.support.ServiceInstanceListSuppliers;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * A servlet application calling itself through Feign and a @LoadBalanced RestTemplate.
 */
class UcReleaseStrategyWebTest {

    /**
     * Shared by all tests: set in start and closed in stop.
     */
    private static ConfigurableApplicationContext ctx;
    private static String base;
    private static final TestRestTemplate http = new TestRestTemplate();

    @BeforeAll
    static void start() {
        SpringApplication app = new SpringApplication(App.class);
        // The license listener is removed from the application's listeners before run, so startup
        // does not go through it.
        app.setListeners(app.getListeners().stream().filter(l -> !(l instanceof UcLicenseApplicationListener))
                .collect(Collectors.toList()));
        // Port 0 picks a free port. The real port is then read back from local.server.port.
        ctx = app.run("--server.port=0", "--udp.cloud.release-strategy.enabled=true",
                "--management.endpoints.web.exposure.include=ucloadbalancer");
        base = "http://127.0.0.1:" + ctx.getEnvironment().getProperty("local.server.port");
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void incomingUdpHeadersAreForwarded() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("X-Udp-Version", "{\"fsvc\":\"v2\",\"rsvc\":\"v1\"}");
        // Two rounds mean a plain round robin between the two instances could not pass both times.
        for (int i = 0; i < 2; i++) {
            String body = http.exchange(base + "/call", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
            // the v2 instance is "localhost", the v1 instance "127.0.0.1"
            assertThat(body).isEqualTo("localhost " + headers.getFirst("X-Udp-Version") + "|127.0.0.1 "
                    + headers.getFirst("X-Udp-Version"));
        }
        // outside any incoming request both calls go out without the headers
        assertThat(ctx.getBean(App.class).call()).matches("\\S+ null\\|\\S+ null");
    }

    @Test
    void serversEndpointListsFeignHostsAndContexts() {
        // One /call first makes the balancer contexts for fsvc and rsvc exist. "idle" is listed
        // although it is never called.
        http.getForObject(base + "/call", String.class);
        assertThat(http.getForObject(base + "/actuator/ucloadbalancer/servers", String[].class))
                .containsExactlyInAnyOrder("fsvc", "idle", "rsvc");
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = {Echo.class, Idle.class})
    @LoadBalancerClients(defaultConfiguration = Instances.class)
    @RestController
    static class App {

        // The Feign proxy for "fsvc"; the field below receives the RestTemplate declared in this
        // class through the @LoadBalanced qualifier.
        @Autowired
        private Echo echo;

        @Autowired
        @LoadBalanced
        private RestTemplate restTemplate;

        @Bean
        @LoadBalanced
        RestTemplate restTemplate() {
            return new RestTemplate();
        }

        @GetMapping("/call")
        String call() {
            // The two answers are joined with "|" in a fixed order: Feign first, then
            // RestTemplate.
            return echo.echo() + "|" + restTemplate.getForObject("http://rsvc/echo", String.class);
        }

        @GetMapping("/echo")
        String echo(@RequestHeader("Host") String host, @RequestHeader(value = "X-Udp-Version", required = false) String version) {
            return host.substring(0, host.indexOf(':')) + " " + version;
        }
    }

    @FeignClient("fsvc")
    interface Echo {
        @GetMapping("/echo")
        String echo();
    }

    /**
     * Declared but never called, so it shows that the endpoint lists declared Feign clients as
     * well as created contexts.
     */
    @FeignClient("idle")
    interface Idle {
        @GetMapping("/echo")
        String echo();
    }

    /** Two instances of every client, both this application: 127.0.0.1 (v1) and localhost (v2). */
    static class Instances {
        /**
         * Runs inside each client's child context, where PROPERTY_NAME holds the client name.
         * local.server.port must already be set when a client is first used, or unboxing the
         * missing port throws. The ids become name+"1" and name+"2".
         */
        @Bean
        ServiceInstanceListSupplier instances(Environment env) {
            String id = env.getProperty(LoadBalancerClientFactory.PROPERTY_NAME);
            int port = env.getProperty("local.server.port", Integer.class);
            return ServiceInstanceListSuppliers.from(id,
                    new DefaultServiceInstance(id + 1, id, "127.0.0.1", port, false, Collections.singletonMap("udp.version", "v1")),
                    new DefaultServiceInstance(id + 2, id, "localhost", port, false, Collections.singletonMap("udp.version", "v2")));
        }
    }
}
