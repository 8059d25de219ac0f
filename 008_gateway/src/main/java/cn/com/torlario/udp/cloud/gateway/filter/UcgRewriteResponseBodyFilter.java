/*
 * Rewrites the response body for requests whose path matches the repository's ant patterns, and
 * passes all others through untouched. It uses the same sequence of checks as the request-body
 * filter: enabled flag, path match, then handler presence. It then delegates to
 * UcgUtils.rewriteResponseBody with a callback that applies the injected handler to the raw body.
 * Handler exceptions are logged and rethrown as a FORBIDDEN UcgException.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgRewriteResponseBodyDepository;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.handler.UcgRewriteResponseBodyHandler;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 重写响应内容过滤器
 *
 */
public class UcgRewriteResponseBodyFilter implements UcgFilter {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * A plain small negative order, unlike the Integer.MIN_VALUE offsets used by the other filters
     * in this package.
     */
    public static final int ORDER = -101;
    private final UcgRewriteResponseBodyDepository depository;
    private final UcgRewriteResponseBodyHandler bodyHandler;

    public UcgRewriteResponseBodyFilter(UcgRewriteResponseBodyDepository depository, UcgRewriteResponseBodyHandler bodyHandler) {
        this.depository = depository;
        this.bodyHandler = bodyHandler;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        if (!this.depository.isEnabled())
            return chain.filter(exchange);

        logger.trace("[udp-cloud-gateway]: UcgRewriteResponseBodyFilter start");

        // The match is made on the request path, because the response has no path of its own.
        String responsePath = exchange.getRequest().getPath().toString();

        if (!UcgUtils.antMatch(responsePath, this.depository.getPaths())) {
            if (logger.isTraceEnabled())
                logger.trace("[udp-cloud-gateway]: [RewriteResponseBody] ignored path: {}", responsePath);
            return chain.filter(exchange);
        }

        // Without a handler the response is left as the downstream produced it, and only a warning
        // is logged.
        if (this.bodyHandler == null) {
            logger.warn("[udp-cloud-gateway]: [RewriteResponseBody] ignored: handler not found");
            return chain.filter(exchange);
        }

        return UcgUtils.rewriteResponseBody(exchange, chain, (serverWebExchange, raw) -> {
            // A null body is returned as an empty Mono and never reaches the handler.
            if (raw == null)
                return Mono.empty();

            try {
                return Mono.just(this.bodyHandler.handle(exchange, raw));
            } catch (Exception e) {
                logger.error("response body rewrite error", e);
                // Any handler exception, checked or not, becomes a FORBIDDEN error for the client;
                // the cause is kept only in the log.
                throw new UcgException(HttpStatus.FORBIDDEN, "response body rewrite error");
            }
        });
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
