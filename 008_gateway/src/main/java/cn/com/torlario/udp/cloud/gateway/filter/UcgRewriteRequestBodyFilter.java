/*
 * Rewrites the incoming request body, but only for requests whose path matches one of the
 * repository's ant patterns; every other request goes straight down the chain. Three checks run in
 * order: the repository's enabled flag, the path match, and whether a handler was injected. When
 * all three pass, the exchange is handed to UcgUtils.rewriteRequestBody with a callback that runs
 * the injected handler on the raw body. A handler failure is logged and turned into a FORBIDDEN
 * UcgException.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgRewriteRequestBodyDepository;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.handler.UcgRewriteRequestBodyHandler;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 重写请求内容过滤器
 *
 */
public class UcgRewriteRequestBodyFilter implements UcgFilter {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Offset from Integer.MIN_VALUE like the other filters here, but much larger than the +180,
     * +300 and +400 used by the auth, flow and degrade filters.
     */
    public static final int ORDER = Integer.MIN_VALUE + 20000;
    private final UcgRewriteRequestBodyDepository depository;
    private final UcgRewriteRequestBodyHandler bodyHandler;


    public UcgRewriteRequestBodyFilter(UcgRewriteRequestBodyDepository depository, UcgRewriteRequestBodyHandler bodyHandler) {
        this.depository = depository;
        this.bodyHandler = bodyHandler;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        if (!this.depository.isEnabled())
            return chain.filter(exchange);

        logger.trace("[udp-cloud-gateway]: UcgRewriteRequestBodyFilter start");

        String requestPath = exchange.getRequest().getPath().toString();

        if (!UcgUtils.antMatch(requestPath, this.depository.getPaths())) {
            if (logger.isTraceEnabled())
                logger.trace("[udp-cloud-gateway]: [RewriteRequestBody] ignored path: {}", requestPath);
            return chain.filter(exchange);
        }

        // A missing handler makes this filter a pass-through with a warning instead of failing the
        // request.
        if (this.bodyHandler == null) {
            logger.warn("[udp-cloud-gateway]: [RewriteRequestBody] ignored: handler not found");
            return chain.filter(exchange);
        }

        return UcgUtils.rewriteRequestBody(exchange, chain, (serverWebExchange, raw) -> {
                    // A null body skips the handler and yields an empty Mono.
                    if (raw == null)
                        return Mono.empty();

                    try {
                        // The handler receives the outer exchange, not the serverWebExchange the
                        // callback is given.
                        return Mono.just(this.bodyHandler.handle(exchange, raw));
                    } catch (Exception e) {
                        logger.error("request body rewrite error", e);
                        // The exception is thrown from inside the callback, so it surfaces when
                        // the rewrite runs rather than when the filter method returns.
                        throw new UcgException(HttpStatus.FORBIDDEN, "request body rewrite error");
                    }
                },
                null);
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
