/*
 * Runs UcSentinelWebAutoConfiguration in a web context runner and sends requests through MockMvc.
 * Covers blocking by matched pattern, the choice between a BlockExceptionHandler bean and a block
 * page, the on/off switch, and a UrlCleaner with per-resource contexts. Flow rules are global to
 * the JVM, so each test loads its own and clearRules empties them afterwards.
 */
package cn.com.torlario.udp.cloud.sentinel;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.com.torlario.udp.cloud.sentinel.web.UcSentinelWebInterceptor;

import com.alibaba.cloud.sentinel.SentinelWebAutoConfiguration;
import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.BlockExceptionHandler;
import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.UrlCleaner;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;

class UcSentinelWebTest {

    /**
     * Shared by all tests; http-method-specify=true makes every resource name start with "GET:".
     */
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(UcSentinelWebAutoConfiguration.class, SentinelWebAutoConfiguration.class,
                    WebMvcAutoConfiguration.class, DispatcherServletAutoConfiguration.class,
                    HttpMessageConvertersAutoConfiguration.class))
            .withUserConfiguration(SomeController.class)
            // Spring Cloud Alibaba's own interceptor left out: with both, each request enters the resource twice
            .withPropertyValues("spring.cloud.sentinel.http-method-specify=true", "spring.cloud.sentinel.filter.enabled=false");

    @AfterEach
    void clearRules() {
        // FlowRuleManager keeps rules statically, so a rule left here would block requests in the
        // next test.
        FlowRuleManager.loadRules(Collections.emptyList());
    }

    @Test
    void flowRuleOnMatchedPatternBlocks() {
        runner.run(ctx -> {
            MockMvc mvc = mvc(ctx);
            // /other passes both before and after the rule, because its resource is "GET:/other",
            // which no rule names.
            mvc.perform(get("/other")).andExpect(status().isOk());
            // A count of 1 on a default (QPS) rule admits one request per second.
            limit("GET:/some/{id}", 1);
            mvc.perform(get("/some/1")).andExpect(status().isOk());
            // /some/2 counts against the same resource as /some/1, so this second request is
            // refused with 429.
            mvc.perform(get("/some/2")).andExpect(status().is(429));
            mvc.perform(get("/other")).andExpect(status().isOk());
        });
    }

    @Test
    void blockHandlerChoiceAndSwitch() {
        // Loaded before any run, so the count-0 rule blocks every request in all three runs below.
        limit("GET:/some/{id}", 0);
        // With a BlockExceptionHandler bean present, it answers (503) even though a block page is
        // also set.
        runner.withBean(BlockExceptionHandler.class, () -> (req, res, e) -> res.setStatus(503))
                .withPropertyValues("spring.cloud.sentinel.block-page=/blocked")
                .run(ctx -> mvc(ctx).perform(get("/some/1")).andExpect(status().is(503)));
        // Without that bean, the block page wins, and a blocked request is redirected to it.
        runner.withPropertyValues("spring.cloud.sentinel.block-page=/blocked")
                .run(ctx -> mvc(ctx).perform(get("/some/1")).andExpect(redirectedUrl("/blocked")));
        // Switched off, the interceptor bean is absent, so the same rule no longer applies and the
        // request passes.
        runner.withPropertyValues("udp.cloud.sentinel.enabled=false").run(ctx -> {
            assertThat(ctx).doesNotHaveBean(UcSentinelWebInterceptor.class);
            mvc(ctx).perform(get("/some/1")).andExpect(status().isOk());
        });
    }

    @Test
    void urlCleanerAndContextPerResource() {
        // a chain rule only counts entries made in the context named by refResource
        FlowRuleManager.loadRules(Collections.singletonList(new FlowRule("GET:/cleaned").setCount(0)
                .setStrategy(RuleConstant.STRATEGY_CHAIN).setRefResource("GET:/cleaned")));
        // The cleaner maps every pattern to "/cleaned", so GET /some/1 becomes the resource
        // "GET:/cleaned".
        WebApplicationContextRunner cleaned = runner.withBean(UrlCleaner.class, () -> url -> "/cleaned");
        // Not unified: the context is named after the resource, "GET:/cleaned", which matches
        // refResource, so the request is blocked.
        cleaned.withPropertyValues("spring.cloud.sentinel.web-context-unify=false")
                .run(ctx -> mvc(ctx).perform(get("/some/1")).andExpect(status().is(429)));
        // Unified: the request runs in the shared context, which the chain rule does not count, so
        // it passes.
        cleaned.withPropertyValues("spring.cloud.sentinel.web-context-unify=true")
                .run(ctx -> mvc(ctx).perform(get("/some/1")).andExpect(status().isOk()));
    }

    /**
     * Replaces all loaded flow rules with this single one.
     */
    private static void limit(String resource, double count) {
        FlowRule rule = new FlowRule(resource);
        rule.setCount(count);
        FlowRuleManager.loadRules(Collections.singletonList(rule));
    }

    private static MockMvc mvc(Object ctx) {
        // The runner's context is also a WebApplicationContext, so the cast holds; a new MockMvc
        // is built for each context.
        return MockMvcBuilders.webAppContextSetup((WebApplicationContext) ctx).build();
    }

    @Configuration(proxyBeanMethods = false)
    @RestController
    static class SomeController {

        @GetMapping("/some/{id}")
        String some(@PathVariable String id) {
            return id;
        }

        @GetMapping("/other")
        String other() {
            return "other";
        }
    }
}
