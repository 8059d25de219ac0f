/*
 * Decides per request whether retries apply and, if so, prepares for them. With the switch on, it
 * looks up the retry rule for the request's resources. The request passes untouched when there is
 * no rule, the rule's type is none, the method is not listed or the retry count is not positive.
 * Otherwise the rule is stored under UcgUtils.RETRY_RULE for UcgRetryFilter to read, and the body
 * is cached.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.config.UcgRetryConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgRetryDepository;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class UcgRetryPreFilter implements UcgFilter {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	public static final int ORDER = 10200;
    // 模块
    protected static final String module = UcgUtils.MODULE_RETRY;
    // 仓库
    protected final UcgRetryDepository depository;

    public UcgRetryPreFilter(UcgRetryDepository depository) {
        this.depository = depository;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
    	// 过滤开关
        if (!depository.isEnabled()) {
            return chain.filter(exchange);
        }
        logger.trace("[udp-cloud-gateway]: UcgRetryPreFilter start");
        // The rule is found from the resources UcgUtils derives for this exchange under the retry
        // module.
        UcgRetryConfig.Rule rule = depository.getRule(UcgUtils.getResources(exchange, module));
        if (rule == null || rule.getRetryType() == UcgRetryConfig.RetryType.none || !rule.getMethods().contains(exchange.getRequest().getMethod())
                || rule.getRetries() <= 0) {
            return chain.filter(exchange);
        }
        // 缓存请求体，供重试时重复读取
        logger.trace("[udp-cloud-gateway]: UcgRetryPreFilter cache body");
        exchange.getAttributes().put(UcgUtils.RETRY_RULE, rule);
        return cacheBody(exchange, chain);
    }

    public Mono<Void> cacheBody(ServerWebExchange exchange, GatewayFilterChain chain) {
        // An already cached request decorator is taken off the attributes and used as the request,
        // with no new caching.
        ServerHttpRequest cachedRequest = exchange.getAttribute(ServerWebExchangeUtils.CACHED_SERVER_HTTP_REQUEST_DECORATOR_ATTR);
        if (cachedRequest != null) {
            exchange.getAttributes().remove(ServerWebExchangeUtils.CACHED_SERVER_HTTP_REQUEST_DECORATOR_ATTR);
            return chain.filter(exchange.mutate().request(cachedRequest).build());
        }
        DataBuffer body = exchange.getAttribute(ServerWebExchangeUtils.CACHED_REQUEST_BODY_ATTR);
        // A body already cached by an earlier step is reused as it stands.
        if (body != null) {
            return chain.filter(exchange);
        }
        // Otherwise the body is read once and cached. The callback gets either the original
        // request or a new decorated one, and only a new one needs a mutated exchange.
        return ServerWebExchangeUtils.cacheRequestBody(exchange, (serverHttpRequest) -> {
            if (serverHttpRequest == exchange.getRequest()) {
                return chain.filter(exchange);
            }
            return chain.filter(exchange.mutate().request(serverHttpRequest).build());
        });
    }

    /**
     * 10200, lower than UcgRetryFilter's 10300, the filter that reads the rule stored here.
     */
    public int getOrder() {
        return ORDER;
    }
    
}
