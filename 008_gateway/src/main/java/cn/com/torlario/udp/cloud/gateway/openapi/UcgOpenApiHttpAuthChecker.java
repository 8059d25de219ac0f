/*
 * Authenticates OpenAPI clients of the http auth type. It compares the client secret, then POSTs a
 * JSON HttpAuthPostInfo holding the client id, token, original path and method to a configured
 * URL. The JSON reply becomes two downstream headers. A URL with the lb scheme is first resolved
 * to a service instance through the LoadBalancerClient. The RestTemplate is built once in the
 * constructor, and its error handler is replaced so non-2xx replies reach postHttpValid's status
 * check instead of throwing. Auth failures become UcgException with 401; URL resolution failures
 * become 500.
 */
package cn.com.torlario.udp.cloud.gateway.openapi;

import cn.com.torlario.udp.cloud.commons.util.UcCryptoUtils;
import cn.com.torlario.udp.cloud.gateway.config.UcgOpenApiConfig;
import cn.com.torlario.udp.cloud.gateway.context.UcgContext;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgOpenApiDepository;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultRequest;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.client.loadbalancer.RequestData;
import org.springframework.cloud.client.loadbalancer.RequestDataContext;
import org.springframework.cloud.gateway.support.DelegatingServiceInstance;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.server.RequestPath;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.server.ServerWebExchange;

/**
 *  Http认证检测
 *    POST 认证地址 depository.getHttpAuthUrl()
 *    BODY @see {@link HttpAuthPostInfo}
 *    RESPONSE  StatusCode=200 {@link HttpStatus#OK}  JSON
 */
public class UcgOpenApiHttpAuthChecker implements UcgOpenApiAuthChecker {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * URLs with this scheme name a service to resolve through the load balancer rather than a host
     * to call directly.
     */
    private static final String LB_SCHEME = "lb";

    protected final UcgOpenApiDepository depository;
    protected final LoadBalancerClient loadBalancer;
    protected RestTemplate restTemplate;
    protected ObjectMapper objectMapper = new ObjectMapper();

    public UcgOpenApiHttpAuthChecker(UcgOpenApiDepository depository, LoadBalancerClient loadBalancer) {
        this.depository = depository;
        this.loadBalancer = loadBalancer;

        // One millisecond value serves as both connect and read timeout, so 3000 allows 3 s for
        // each phase.
        long timeout = depository.getHttpAuthTimeout();

        restTemplate = new RestTemplateBuilder()
                .setConnectTimeout(Duration.ofMillis(timeout))
                .setReadTimeout(Duration.ofMillis(timeout))
                .build();

        // 不抛出HttpErrorException, 因为要捕获 http请求非200的StatusCode
        restTemplate.setErrorHandler(new NoOpResponseErrorHandler());

        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Secret comparison comes first, so a wrong secret fails with 401 before any remote call; a
     * null clientSecret argument fails the comparison the same way.
     */
    @Override
    public Map<String, String> check(UcgOpenApiConfig.Client client, UcgOpenApiConfig.Path path, String clientSecret, String token, ServerWebExchange exchange) {
        // 检查 客户端密钥
        if (!client.getClientSecret().equals(clientSecret)) {
            throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [OpenAPI] （"+client.getClientId()+"） secret not match");
        }

        // url处理
        URI checkUrl = getCheckUrl(client, exchange);
        logger.trace("[udp-cloud-gateway]: [OpenAPI] http check url {}", checkUrl);

        // 检测
        RequestPath requestPath = exchange.getAttribute(UcgUtils.REQUEST_ORIGIN_PATH_ATTR);
        HttpMethod httpMethod = exchange.getAttribute(UcgUtils.REQUEST_ORIGIN_METHOD_ATTR);

        // The original path and method come from exchange attributes; an absent path attribute is
        // sent as null instead of failing.
        HttpAuthPostInfo postInfo = new HttpAuthPostInfo(client.getClientId(), token,
                requestPath==null?null:requestPath.toString(), httpMethod);

        // Timing is measured around the remote call but only reported when trace logging is
        // enabled.
        long start = System.currentTimeMillis();
        String resBody = postHttpValid(checkUrl, postInfo);

        // 解析用户信息
        Map<String, Object> userInfo = parseUserInfo(resBody);

        if (logger.isTraceEnabled()) {
            long cost = (System.currentTimeMillis() - start);
            logger.trace("[udp-cloud-gateway]: [OpenAPI] http check cost {}ms, response {}", cost, userInfo.toString());
        }

        Map<String, String> headers = new HashMap<>(4);

        // Two headers are produced: one built from the parsed user map, and one holding the raw
        // reply text encoded as hex, so fields not kept by parsing still reach downstream.
        String baggageSessionContext = UcgUtils.buildBaggageSessionContext(userInfo, depository.getSessionContextClass());
        headers.put(UcgUtils.BAGGAGE_SESSION_CONTEXT_NAME, baggageSessionContext);

        String sessionContext = UcCryptoUtils.toHexString(resBody.getBytes(StandardCharsets.UTF_8));
        headers.put(UcgUtils.SESSION_CONTEXT_NAME, sessionContext);
        return headers;
    }

    /**
     * Returns the reply body only for status exactly 200; 201 or 204 is rejected as a failed
     * validation. A null body becomes "", which parseUserInfo then turns into an empty map.
     */
    protected String postHttpValid(URI url, HttpAuthPostInfo postInfo) {
        try {
            String body = objectMapper.writeValueAsString(postInfo);
            HttpHeaders headers = new HttpHeaders();
            headers.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");
            HttpEntity<String> entity = new HttpEntity<>(body, headers);
            ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            if (responseEntity.getStatusCode() != HttpStatus.OK) {
                throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [OpenAPI] " + postInfo.getClientId()
                        + " http valid fail, StatusCode=" + responseEntity.getStatusCode());
            }
            return responseEntity.getBody() == null ? "" : responseEntity.getBody();
        } catch (UcgException e) {
            throw e;
        } catch (Exception e) {
            logger.error("[udp-cloud-gateway]: [OpenAPI]", e);
            throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [OpenAPI] " + postInfo.getClientId() + " request error");
        }
    }

    /**
     * A reply that is not a JSON object, including the empty string, is logged and yields an empty
     * map, so authentication still succeeds with no user fields.
     */
    protected Map<String, Object> parseUserInfo(String responseBody) {
        try {
            return objectMapper.readValue(responseBody, Map.class);
        } catch (JsonProcessingException e) {
            logger.error("[udp-cloud-gateway]: [OpenAPI] response parse error: {}", responseBody);
            return new HashMap<>(4);
        }
    }

    protected URI getCheckUrl(UcgOpenApiConfig.Client client, ServerWebExchange exchange) {

        URI url = depository.getHttpAuthUrl();
        try {
            if (url != null && LB_SCHEME.equals(url.getScheme())) {
                // This throw is inside the try, so the outer catch replaces it with its own 500
                // message.
                if (loadBalancer == null) {
                    throw new UcgException(HttpStatus.INTERNAL_SERVER_ERROR,
                            "[udp-cloud-gateway]: [OpenAPI] " + client.getClientId() + " http check not support lb scheme,"+ url);
                }

                // The load-balancer request describes the auth POST itself, with empty headers and
                // attributes, not the client's incoming request.
                RequestData requestData = new RequestData(HttpMethod.POST, url, new HttpHeaders(), new HttpHeaders(), new HashMap<>(4));
                DefaultRequest<RequestDataContext> defaultRequest = new DefaultRequest<>(new RequestDataContext(requestData));

                URI finalUrl = url;
                // choose runs on the common ForkJoinPool. The exchange is put into UcgContext for
                // that thread and cleared after choose, also when it throws.
                CompletableFuture<ServiceInstance> compInstance = CompletableFuture.supplyAsync(() -> {
                    UcgContext.setExchange(exchange);
                    try {
                        return loadBalancer.choose(finalUrl.getHost(), defaultRequest);
                    } finally {
                        UcgContext.clear();
                    }
                });

                // get() blocks the calling thread until choose finishes; an exception from choose
                // arrives wrapped and falls to the outer catch.
                ServiceInstance instance = compInstance.get();
                if (instance != null) {
                    // The scheme follows the instance's secure flag, giving https for secure
                    // instances and http otherwise.
                    String overrideScheme = instance.isSecure() ? "https" : "http";
                    url = loadBalancer.reconstructURI(new DelegatingServiceInstance(instance, overrideScheme), url);
                } else {
                    throw new UcgException(HttpStatus.INTERNAL_SERVER_ERROR,
                            "[udp-cloud-gateway]: [OpenAPI] " + client.getClientId() + " http check lb instance not foud,"+ url.getHost());
                }
            }
            return url;
        } catch (Exception e) {
            // Every failure while resolving, including the UcgExceptions above, is logged and
            // rethrown as 500 with the not-found message.
            logger.error("[udp-cloud-gateway]: [OpenAPI]", e);
            throw new UcgException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "[udp-cloud-gateway]: [OpenAPI] " + client.getClientId() + " http check lb instance not foud,"+ url.getHost());
        }

    }

    @Override
    public boolean match(UcgOpenApiConfig.Client client) {
        // Selection is by auth type, compared case-insensitively; a null client never matches.
        return client != null && UcgUtils.OPEN_API_AUTH_TYPE_HTTP.equalsIgnoreCase(client.getAuthType());
    }

    /**
     * An empty handleError lets RestTemplate return 4xx and 5xx replies as normal responses, so
     * their status can be inspected.
     */
    static class NoOpResponseErrorHandler extends DefaultResponseErrorHandler {
        @Override
        public void handleError(ClientHttpResponse response) throws IOException {
        }
    }
}
