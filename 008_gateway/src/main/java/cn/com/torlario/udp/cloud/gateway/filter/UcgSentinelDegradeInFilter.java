/*
 * Wraps the downstream chain in Sentinel inbound entries so that degrade (circuit-breaking) rules
 * can trip on this request. UcgUtils.getResources supplies the candidate resource names for the
 * exchange. Only names that DegradeRuleManager has a config for get a SentinelReactorTransformer
 * layered onto the chain's Mono. When the repository is disabled, the chain result is returned
 * unchanged.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgDegradeInDepository;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.adapter.reactor.ContextConfig;
import com.alibaba.csp.sentinel.adapter.reactor.EntryConfig;
import com.alibaba.csp.sentinel.adapter.reactor.SentinelReactorTransformer;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 熔断降级 入口拦截
 *
 */
public class UcgSentinelDegradeInFilter implements UcgFilter {
    public static final int ORDER = Integer.MIN_VALUE + 400;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    protected static final String module = UcgUtils.MODULE_DEGRADE;

    protected final UcgDegradeInDepository depository;

    public UcgSentinelDegradeInFilter(UcgDegradeInDepository depository) {
        this.depository = depository;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // The chain's Mono is built first so the transformers below wrap the whole downstream
        // call; nothing runs until it is subscribed.
        Mono<Void> mono = chain.filter(exchange);
        if (!this.depository.isEnabled())
            return mono;

        logger.trace("[udp-cloud-gateway]: UcgSentinelDegradeInFilter start");

        String[] resources = UcgUtils.getResources(exchange, UcgSentinelDegradeInFilter.module);
        // Each configured resource adds another wrapping layer, and the last one added is the
        // outermost.
        for (String resource : resources) {
            if (DegradeRuleManager.hasConfig(resource)) {
                logger.trace("[udp-cloud-gateway]: [DegradeIn] {}", resource);
                mono = mono.transform(new SentinelReactorTransformer<>(new EntryConfig(
                        resource,
                        EntryType.IN,
                        new ContextConfig(contextName(resource), "")
                )));
            }
        }

        return mono;
    }

    /**
     * For example, the route "orders" gives the context "sentinel_degrade_context$$route$$orders",
     * so each resource gets its own context.
     */
    private String contextName(String route) {
        return "sentinel_degrade_context$$route$$" + route;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
