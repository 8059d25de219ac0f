/*
 * Drives a Feign client with Sentinel against a local JDK HttpServer that answers every call with
 * 500. An exception-count degrade rule opens after the first failure, so both calls return the
 * fallback and only one reaches the server. The ucsentinel actuator endpoint must then list the
 * degraded resource under its host.
 */
package cn.com.torlario.udp.cloud.sentinel;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import cn.com.torlario.udp.cloud.sentinel.actuate.UcSentinelActuateAutoConfiguration;

import com.alibaba.cloud.sentinel.feign.SentinelFeignAutoConfiguration;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.autoconfigure.endpoint.EndpointAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.endpoint.web.WebEndpointAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.web.server.ManagementContextAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.web.servlet.ServletManagementContextAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.context.WebApplicationContext;

class UcSentinelFeignTest {

    /**
     * Created in the test and stopped in stop(); a test that fails before creating it would leave
     * it null there.
     */
    private HttpServer server;

    @AfterEach
    void stop() {
        // DegradeRuleManager holds its rules statically for the whole JVM, so they are cleared to
        // keep them out of other tests.
        DegradeRuleManager.loadRules(Collections.emptyList());
        server.stop(0);
    }

    @Test
    void openDegradeRuleGoesToFallback() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", exchange -> {
            hits.incrementAndGet();
            // Length -1 means no body; the 500 makes the Feign call fail, which the rule counts as
            // an exception.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        String resource = "GET:" + url + "/hello";

        // Feign and Sentinel Feign build the client; the actuator and MVC configurations are there
        // so MockMvc can reach /actuator/ucsentinel.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(UcSentinelFeignAutoConfiguration.class, SentinelFeignAutoConfiguration.class,
                        FeignAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class,
                        UcSentinelActuateAutoConfiguration.class, EndpointAutoConfiguration.class, WebEndpointAutoConfiguration.class,
                        ManagementContextAutoConfiguration.class, ServletManagementContextAutoConfiguration.class,
                        WebMvcAutoConfiguration.class, DispatcherServletAutoConfiguration.class))
                .withUserConfiguration(ClientConfig.class)
                .withPropertyValues("feign.sentinel.enabled=true", "hello.url=" + url,
                        "management.endpoints.web.exposure.include=ucsentinel")
                .run(ctx -> {
                    HelloClient client = ctx.getBean(HelloClient.class);
                    // one failure opens the rule; the next call does not reach the server
                    DegradeRule rule = new DegradeRule(resource).setGrade(RuleConstant.DEGRADE_GRADE_EXCEPTION_COUNT)
                            .setCount(0).setMinRequestAmount(1).setTimeWindow(60);
                    // The rule is loaded after the context starts and before the first call, so
                    // that call is the one it counts.
                    DegradeRuleManager.loadRules(Collections.singletonList(rule));
                    // The first call reaches the server, gets 500, and falls back; this failure
                    // opens the rule.
                    assertThat(client.hello()).isEqualTo("fallback");
                    // The second call is refused by the open rule before any HTTP request, and the
                    // fallback answers again.
                    assertThat(client.hello()).isEqualTo("fallback");
                    // One hit proves the second call never reached the server.
                    assertThat(hits).hasValue(1);

                    MockMvcBuilders.webAppContextSetup((WebApplicationContext) ctx).build()
                            .perform(get("/actuator/ucsentinel/degrade/resources"))
                            .andExpect(content().json("{\"127.0.0.1\":[\"" + resource + "\"]}", true));
                });
    }

    /**
     * The url placeholder is resolved from the hello.url property set on the runner.
     */
    @FeignClient(name = "hello", url = "${hello.url}", fallback = HelloFallback.class)
    interface HelloClient {
        @GetMapping("/hello")
        String hello();
    }

    static class HelloFallback implements HelloClient {
        @Override
        public String hello() {
            return "fallback";
        }
    }

    /**
     * Spring Cloud OpenFeign looks the fallback up as a bean, so HelloFallback is declared here
     * next to the client.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableFeignClients(clients = HelloClient.class)
    static class ClientConfig {
        @Bean
        HelloFallback helloFallback() {
            return new HelloFallback();
        }
    }
}
