/*
 * Authenticates requests through an injected UcgUaaAuthChecker unless the config disables the
 * filter or the path matches one of its ignore patterns. The checker receives the request and the
 * config and may return headers. When it returns a non-empty map, those headers are copied onto a
 * mutated request before the chain continues. A null checker on a protected path raises an
 * INTERNAL_SERVER_ERROR UcgException.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.config.UcgUaaAuthConfig;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.uaa.UcgUaaAuthChecker;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * uaa auth 过滤器
 *
 */
public class UcgUaaAuthFilter implements UcgFilter {
    /**
     * At +180 this runs before the Sentinel flow (+300) and degrade (+400) filters.
     */
    public static final int ORDER = Integer.MIN_VALUE + 180;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    protected final UcgUaaAuthConfig config;
    protected final UcgUaaAuthChecker ucgUaaAuthChecker;

    public UcgUaaAuthFilter(UcgUaaAuthConfig config, UcgUaaAuthChecker ucgUaaAuthChecker) {
        this.config = config;
        this.ucgUaaAuthChecker = ucgUaaAuthChecker;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        if (!this.config.isEnabled())
            return chain.filter(exchange);

        logger.trace("[udp-cloud-gateway]: UcgUaaAuthFilter start");

        ServerHttpRequest request = exchange.getRequest();
        String requestPath = request.getPath().toString();
        // A new matcher is created on each request rather than shared between requests.
        AntPathMatcher matcher = new AntPathMatcher();

        // 忽略的路径
        for (String path : config.getIgnorePaths()) {
            // The ignore pattern is the first argument and the request path the second; the first
            // match skips authentication entirely.
            if (matcher.match(path, requestPath)) {
                logger.trace("[udp-cloud-gateway]: [UaaAuth] ignored path: {}", requestPath);
                return chain.filter(exchange);
            }
        }

        // Unlike the body filters, a missing checker fails the request instead of letting it
        // through.
        if (ucgUaaAuthChecker == null)
            throw new UcgException(HttpStatus.INTERNAL_SERVER_ERROR, "[udp-cloud-gateway]: [UaaAuth] UcgUaaAuthChecker not found");

        // A null or empty result means the request is forwarded with its original headers.
        Map<String, String> newHeaders = this.ucgUaaAuthChecker.checkToken(request, this.config);

        // 将校验返回的内容添加到header
        if (newHeaders != null && newHeaders.size() > 0) {
            ServerHttpRequest newRequest = exchange.getRequest().mutate()
                    .headers(httpHeaders -> {
                        for (String key: newHeaders.keySet()) {
                            // Each returned header replaces any existing values under the same
                            // name with a single value.
                            httpHeaders.put(key, Collections.singletonList(newHeaders.get(key)));
                        }
                    })
                    .build();
            // The exchange is rebuilt so that downstream filters see the request carrying the
            // added headers.
            return chain.filter(exchange.mutate()
                    .request(newRequest).build());
        }

        return chain.filter(exchange);
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
