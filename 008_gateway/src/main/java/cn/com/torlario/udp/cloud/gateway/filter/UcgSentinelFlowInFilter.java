/*
 * Applies Sentinel gateway flow rules to inbound requests by wrapping the downstream chain in one
 * entry per qualifying resource. A resource qualifies only if GatewayRuleManager holds at least
 * one rule for it whose resource mode equals UcgUtils.FLOW_EXT_RESOURCE_MODE. For each qualifying
 * resource, the shared GatewayParamParser extracts parameter values from the exchange, considering
 * only rules of that mode. GatewayCallbackManager's origin parser, when one is set, supplies the
 * caller origin. These values feed a SentinelReactorTransformer entry, so parameter and origin
 * limits apply when the Mono is subscribed.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgFlowInDepository;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.ResourceTypeConstants;
import com.alibaba.csp.sentinel.adapter.gateway.common.SentinelGatewayConstants;
import com.alibaba.csp.sentinel.adapter.gateway.common.param.GatewayParamParser;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayFlowRule;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayRuleManager;
import com.alibaba.csp.sentinel.adapter.gateway.sc.ServerWebExchangeItemParser;
import com.alibaba.csp.sentinel.adapter.gateway.sc.callback.GatewayCallbackManager;
import com.alibaba.csp.sentinel.adapter.reactor.ContextConfig;
import com.alibaba.csp.sentinel.adapter.reactor.EntryConfig;
import com.alibaba.csp.sentinel.adapter.reactor.SentinelReactorTransformer;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 流量 入口拦截
 *
 */
public class UcgSentinelFlowInFilter implements UcgFilter {
    public static final int ORDER = Integer.MIN_VALUE + 300;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    protected static final String module = UcgUtils.MODULE_FLOW;

    protected final UcgFlowInDepository depository;
    /**
     * One parser is kept for the filter's lifetime and reused for every request.
     */
    private final GatewayParamParser<ServerWebExchange> paramParser = new GatewayParamParser<>(new ServerWebExchangeItemParser());

    public UcgSentinelFlowInFilter(UcgFlowInDepository depository) {
        this.depository = depository;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        Mono<Void> mono = chain.filter(exchange);
        if (!this.depository.isEnabled())
            return mono;

        logger.trace("[udp-cloud-gateway]: UcgSentinelFlowInFilter start");

        String[] resources = UcgUtils.getResources(exchange, UcgSentinelFlowInFilter.module);
        for (String resource : resources) {
            // 是否存在 resourceMode 为 2 的规则
            boolean hasResource = false;
            // The scan stops at the first rule in the extension mode. Resources with only other
            // modes get no entry here.
            Set<GatewayFlowRule> rulesForResource = GatewayRuleManager.getRulesForResource(resource);
            for (GatewayFlowRule flowRule : rulesForResource) {
                if (flowRule.getResourceMode() == UcgUtils.FLOW_EXT_RESOURCE_MODE) {
                    hasResource = true;
                    break;
                }
            }
            if (hasResource) {
                // The predicate restricts parameter parsing to rules of the extension mode, which
                // keeps the params array aligned with the rules this entry is checked against.
                Object[] params = paramParser.parseParameterFor(resource, exchange,
                        rule -> rule.getResourceMode() == UcgUtils.FLOW_EXT_RESOURCE_MODE);
                // Falls back to an empty origin when no origin parser is registered, so
                // origin-based limits then see no caller.
                String origin = Optional.ofNullable(GatewayCallbackManager.getRequestOriginParser()).map(f -> f.apply(exchange)).orElse("");
                logger.trace("[udp-cloud-gateway]: [FlowIn] {}{}{}", resource, Arrays.toString(params), origin);
                mono = mono.transform(new SentinelReactorTransformer<>(new EntryConfig(
                        resource,
                        ResourceTypeConstants.COMMON_API_GATEWAY,
                        EntryType.IN,
                        1,
                        params,
                        new ContextConfig(contextName(resource), origin)
                )));
            }
        }

        return mono;
    }

    private String contextName(String route) {
        // Uses Sentinel's standard gateway route context prefix, so the contexts line up with the
        // ones Sentinel's own gateway adapter creates.
        return SentinelGatewayConstants.GATEWAY_CONTEXT_ROUTE_PREFIX + route;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
