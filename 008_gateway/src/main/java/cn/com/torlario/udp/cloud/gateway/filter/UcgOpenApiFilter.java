/*
 * Authenticates OpenAPI calls and adjusts their headers before routing. After skipping ignored
 * paths, it looks up the API definition by the original method and path that UcgBeforeFilter
 * stored. It then resolves client id and secret from headers, falling back to configured defaults.
 * For APIs that are unknown or not open, it asks a checker from UcgOpenApiAuthCheckerFactory to
 * validate the call and return headers to add. Per-API default headers are merged in, the client
 * secret header is removed unless configured to keep it, and the mutated request goes down the
 * chain.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.config.UcgOpenApiConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgOpenApiDepository;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.openapi.UcgOpenApiAuthChecker;
import cn.com.torlario.udp.cloud.gateway.openapi.UcgOpenApiAuthCheckerFactory;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.RequestPath;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class UcgOpenApiFilter implements UcgFilter {
    public static final int ORDER = Integer.MIN_VALUE + 200;
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Default headers are written as key=value pairs separated by semicolons.
     */
    public static final String HEADER_SPLIT_CHAR = ";";
    public static final String HEADER_KV_SPLIT_CHAR = "=";

    protected final UcgOpenApiDepository depository;
    protected final UcgOpenApiAuthCheckerFactory checkerFactory;

    public UcgOpenApiFilter(UcgOpenApiDepository depository, UcgOpenApiAuthCheckerFactory checkerFactory) {
        this.depository = depository;
        this.checkerFactory = checkerFactory;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        if (!this.depository.isEnabled()) {
            return chain.filter(exchange);
        }
        logger.trace("[udp-cloud-gateway]: UcgOpenApiFilter start");
        String requestPath = exchange.getRequest().getPath().toString();
        AntPathMatcher matcher = new AntPathMatcher();
        // Ignore patterns are Ant-style and are matched against the current request path, not the
        // stored original path; a match bypasses every check below.
        for (String path : this.depository.getIgnorePaths()) {
            if (matcher.match(path, requestPath)) {
                logger.trace("[udp-cloud-gateway]: [OpenAPI] ignored path: {}", requestPath);
                return chain.filter(exchange);
            }
        }


        RequestPath originPath = exchange.getAttribute(UcgUtils.REQUEST_ORIGIN_PATH_ATTR);
        HttpMethod originMethod = exchange.getAttribute(UcgUtils.REQUEST_ORIGIN_METHOD_ATTR);
        // These attributes come from UcgBeforeFilter; if either is missing, the request fails with
        // 500.
        if (originPath == null || originMethod == null) {
            throw new UcgException(HttpStatus.INTERNAL_SERVER_ERROR
                    , "RequestPath=" + originPath + ",HttpMethod:" + originMethod);
        }
        String path = originPath.toString();
        String method = originMethod.name();
        ServerHttpRequest request = exchange.getRequest();

        // Can be null for an unregistered API, and null is handled below like a non-open API.
        UcgOpenApiConfig.Path openApiPath = this.depository.getPath(method, path);

        String clientId = request.getHeaders().getFirst(this.depository.getClientIdName());
        // A missing or blank header falls back to the configured default; the token read below has
        // no such fallback.
        if (clientId == null || "".equals(clientId.trim())) {
            clientId = this.depository.getDefaultClientId();
        }

        // client can be null when the id is not among the configured clients; the 401 message
        // below allows for that case.
        UcgOpenApiConfig.Client client = this.depository.getClients().get(clientId);

        String clientSecret = request.getHeaders().getFirst(this.depository.getClientSecretName());
        if (clientSecret == null || "".equals(clientSecret.trim())) {
            clientSecret = this.depository.getDefaultClientSecret();
        }

        String token = request.getHeaders().getFirst(this.depository.getTokenName());

        Map<String, String> newHeaders = null;

        // Only open APIs skip authentication. A missing checker for the client's auth type is a
        // 401, and the map the checker returns (possibly null) seeds the headers to add.
        if (openApiPath == null || !openApiPath.isOpen()) {
            UcgOpenApiAuthChecker authChecker = this.checkerFactory.match(client);
            if (authChecker == null) {
                throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [OpenAPI] " + clientId + " auth type " + (client == null ? null : client.getAuthType()) + " not support");
            }
            newHeaders = authChecker.check(client, openApiPath, clientSecret, token, exchange);
        }
        if (openApiPath != null) {
            exchange.getAttributes().put(UcgUtils.REQUEST_OPEN_API_ID_ATTR, openApiPath.getId());
            String defaultHeaders = openApiPath.getDefaultHeaders();
            Map<String, String> defaultHeaderMap = new HashMap<>(16);
            if (!StringUtils.isEmpty(defaultHeaders)) {
                for (String item : defaultHeaders.split(HEADER_SPLIT_CHAR)) {
                    // Split limit 2 keeps any later '=' in the value: "a=1;b;c=x=y" gives a→1,
                    // b→"" and c→x=y.
                    String[] kv = item.split(HEADER_KV_SPLIT_CHAR, 2);
                    defaultHeaderMap.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                if (newHeaders == null) {
                    newHeaders = defaultHeaderMap;
                } else {
                    // putAll lets a default header replace a checker header that has the same
                    // name.
                    newHeaders.putAll(defaultHeaderMap);
                }
            }
            logger.trace("[udp-cloud-gateway]: [OpenAPI] API id: {}", openApiPath.getId());
        }

        // The request is rebuilt only if the secret header must be stripped or there is at least
        // one header to set; otherwise the exchange goes on unchanged.
        boolean changeHeader = !this.depository.isKeepClientSecret() || (newHeaders != null && newHeaders.size() > 0);

        if (changeHeader) {
            String passwordKeyName = this.depository.getClientSecretName();
            Map<String, String> finalNewHeaders = newHeaders == null ? new HashMap<>(0) : newHeaders;
            ServerHttpRequest newRequest = exchange.getRequest().mutate().headers(httpHeaders -> {
                if (!this.depository.isKeepClientSecret()) {
                    httpHeaders.remove(passwordKeyName);
                }
                for (String key : finalNewHeaders.keySet()) {
                    // put replaces any existing values for that header name with the single new
                    // value.
                    httpHeaders.put(key, Collections.singletonList(finalNewHeaders.get(key)));
                }
            }).build();
            return chain.filter(exchange.mutate().request(newRequest).build());
        } else {
            return chain.filter(exchange);
        }
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
