package cn.com.torlario.udp.cloud.lb;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.torlario.udp.cloud.lb.loadbalancer.UcReactorServiceInstanceLoadBalancer;
import cn.com.torlario.udp.cloud.lb.rule.UcDevRule;
import cn.com.torlario.udp.cloud.lb.rule.UcRoundRobinRule;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.cloud.autoconfigure.ConfigurationPropertiesRebinderAutoConfiguration;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClientAutoConfiguration;
import org.springframework.cloud.client.loadbalancer.DefaultRequest;
import org.springframework.cloud.client.loadbalancer.RequestData;
import org.springframework.cloud.client.loadbalancer.RequestDataContext;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.commons.util.UtilAutoConfiguration;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.loadbalancer.config.LoadBalancerAutoConfiguration;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import reactor.core.publisher.Mono;

class UcLoadBalancerTest {

    /**
     * Property prefix for the simple discovery client's instance list of "svc". Indices [0] and
     * [1] become its two instances, and the bracketed metadata keys keep the dots in "udp.version"
     * and "udp.region" as part of the key rather than as nesting.
     */
    private static final String SIMPLE = "spring.cloud.discovery.client.simple.instances.svc";

    /**
     * The rebinder auto-configuration is present so that publishing EnvironmentChangeEvent in the
     * refresh test reaches the bound load balancer properties.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(UcLoadBalancerAutoConfiguration.class, LoadBalancerAutoConfiguration.class,
                    SimpleDiscoveryClientAutoConfiguration.class, UtilAutoConfiguration.class,
                    ConfigurationPropertiesRebinderAutoConfiguration.class))
            .withPropertyValues(SIMPLE + "[0].uri=http://127.0.0.1:8081", SIMPLE + "[0].metadata.[udp.version]=v1",
                    SIMPLE + "[1].uri=http://localhost:8082", SIMPLE + "[1].metadata.[udp.version]=v2",
                    SIMPLE + "[1].metadata.[udp.region]=bj");

    @Test
    void ruleIsChosenPerClient() {
        // "svc" has no entry of its own, so it gets the default UcDevRule. "rr" is mapped to round
        // robin, and "bad" names a class that cannot be loaded.
        runner.withPropertyValues("udp.cloud.loadbalancer.default-rule-class-name=" + UcDevRule.class.getName(),
                "udp.cloud.loadbalancer.rule-class-names.rr=" + UcRoundRobinRule.class.getName(),
                "udp.cloud.loadbalancer.rule-class-names.bad=no.such.Rule").run(ctx -> {
            assertThat(rule(ctx, "svc")).isInstanceOf(UcDevRule.class);
            assertThat(rule(ctx, "rr")).isInstanceOf(UcRoundRobinRule.class);
            // An unloadable rule class does not stop the context from starting; the client falls
            // back to UcRoundRobinRule.
            assertThat(rule(ctx, "bad")).isInstanceOf(UcRoundRobinRule.class);
            // UcDevRule: host:port first, then host only
            assertThat(choose(ctx, "instance-prefer", "localhost:8082")).isEqualTo("localhost:8082");
            assertThat(choose(ctx, "instance-prefer", "127.0.0.1")).isEqualTo("127.0.0.1:8081");
        });
        // With no rule properties at all, every client gets UcRoundRobinRule.
        runner.run(ctx -> assertThat(rule(ctx, "svc")).isInstanceOf(UcRoundRobinRule.class));
    }

    @Test
    void grayReleaseNarrowsInstances() {
        runner.withPropertyValues("udp.cloud.release-strategy.enabled=true").run(ctx -> {
            // Three rounds mean a round robin over both instances would miss localhost at least
            // once, so passing shows the candidates really were narrowed.
            for (int i = 0; i < 3; i++) {
                // The JSON maps service id to the wanted version, and its braces arrive
                // percent-encoded. Passing shows the header value is URL-decoded before it is
                // parsed.
                assertThat(choose(ctx, "X-Udp-Version", "%7B\"svc\":\"v2\"%7D")).isEqualTo("localhost:8082");
                // Only localhost:8082 carries region bj, so the region header alone selects it.
                assertThat(choose(ctx, "X-Udp-Region", "{\"svc\":\"bj\"}")).isEqualTo("localhost:8082");
            }
            // No instance has version v9, so the narrowed list is empty and the response has no
            // server.
            assertThat(choose(ctx, "X-Udp-Version", "{\"svc\":\"v9\"}")).isNull();
            // With X-Udp-Fault-Tolerant set to true, the same empty match still yields an instance
            // instead of none.
            assertThat(choose(ctx, "X-Udp-Version", "{\"svc\":\"v9\"}", "X-Udp-Fault-Tolerant", "true")).isNotNull();
            // a header that is not JSON narrows nothing
            assertThat(chooseMany(ctx, "X-Udp-Version", "v2")).hasSize(2);
            // a choice by service id alone carries no request data
            assertThat(Mono.from(ctx.getBean(LoadBalancerClientFactory.class).getInstance("svc").choose()).block().hasServer()).isTrue();
        });
        // switched off: the headers are not looked at
        runner.run(ctx -> assertThat(chooseMany(ctx, "X-Udp-Version", "{\"svc\":\"v2\"}")).hasSize(2));
    }

    @Test
    void refreshRebuildsContextsWithNewRule() {
        // The context starts with the default round-robin rule and then changes the property under
        // it.
        runner.run(ctx -> {
            assertThat(rule(ctx, "svc")).isInstanceOf(UcRoundRobinRule.class);
            // This changes only the environment; the client context that is already built keeps
            // its rule.
            TestPropertyValues.of("udp.cloud.loadbalancer.default-rule-class-name=" + UcDevRule.class.getName()).applyTo(ctx);
            // An event that names an unrelated key leaves the cached client contexts alone, so the
            // next check still sees round robin.
            ctx.publishEvent(new EnvironmentChangeEvent(ctx.getSourceApplicationContext(), Collections.singleton("other.key")));
            assertThat(rule(ctx, "svc")).isInstanceOf(UcRoundRobinRule.class);
            // An event that names the rule key clears every cached client context. The next lookup
            // of "svc" rebuilds it with UcDevRule.
            ctx.publishEvent(new EnvironmentChangeEvent(ctx.getSourceApplicationContext(), Collections.singleton("udp.cloud.loadbalancer.default-rule-class-name")));
            assertThat(ctx.getBean(LoadBalancerClientFactory.class).getContextNames()).isEmpty();
            assertThat(rule(ctx, "svc")).isInstanceOf(UcDevRule.class);
        });
    }

    /**
     * Casts the client's balancer to UcReactorServiceInstanceLoadBalancer to read its rule. It
     * throws ClassCastException if the factory returns another balancer type.
     */
    private static Object rule(ConfigurableApplicationContext ctx, String client) {
        return ((UcReactorServiceInstanceLoadBalancer) ctx.getBean(LoadBalancerClientFactory.class).getInstance(client)).getIRule();
    }

    private static String choose(ConfigurableApplicationContext ctx, String... headers) {
        HttpHeaders h = new HttpHeaders();
        for (int i = 0; i < headers.length; i += 2) {
            h.add(headers[i], headers[i + 1]);
        }
        RequestData data = new RequestData(HttpMethod.GET, URI.create("http://svc/"), h, null, null);
        Response<ServiceInstance> r = Mono.from(ctx.getBean(LoadBalancerClientFactory.class).getInstance("svc")
                .choose(new DefaultRequest<>(new RequestDataContext(data)))).block();
        return r.hasServer() ? r.getServer().getHost() + ":" + r.getServer().getPort() : null;
    }

    /**
     * Makes four picks into a set. A size of 2 means both instances stayed reachable, so nothing
     * was narrowed; a pick that finds no server adds null to the set.
     */
    private static Set<String> chooseMany(ConfigurableApplicationContext ctx, String... headers) {
        Set<String> picked = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            picked.add(choose(ctx, headers));
        }
        return picked;
    }
}
