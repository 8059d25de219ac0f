/*
 * Shared gateway helpers: exchange attribute keys and default header and auth-type names, plus the
 * routines that read those attributes. getResources builds the rule keys for a module,
 * buildRequestLog formats one log line from the saved original method, path and start time, and
 * buildBaggageSessionContext encodes user info as a base64 context. rewriteRequestBody and
 * rewriteResponseBody read a body as a String, pass it through a caller function, and swap a
 * decorated request or response into the exchange so later filters or the client see the new body.
 * antMatch checks a path against Ant patterns.
 */
package cn.com.torlario.udp.cloud.gateway.util;

import cn.com.torlario.udp.cloud.commons.util.UcUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.reactivestreams.Publisher;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.factory.rewrite.CachedBodyOutputMessage;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.BodyInserterContext;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ReactiveHttpOutputMessage;
import org.springframework.http.server.RequestPath;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.reactive.function.BodyInserter;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 工具类
 */
public final class UcgUtils extends UcUtils {
    /**
     * REQUEST_ORIGIN_PATH_ATTR, REQUEST_ORIGIN_METHOD_ATTR and REQUEST_START_TIME_ATTR are read by
     * buildRequestLog, and REQUEST_OPEN_API_ID_ATTR by getResources; they must be set earlier in
     * the exchange to take effect.
     */
    public static final String REQUEST_ORIGIN_PATH_ATTR = qualify("requestOriginPath");
    public static final String REQUEST_ORIGIN_METHOD_ATTR = qualify("requestOriginMethod");
    public static final String REQUEST_START_TIME_ATTR = qualify("requestStartTime");
    public static final String REQUEST_OPEN_API_ID_ATTR = qualify("requestOpenApiId");
    public static final String REQUEST_OPEN_API_ADD_HEADERS_ATTR = qualify("requestOpenApiAddHeaders");
    public static final String RETRY_RULE = qualify("retryRule");
    public static final String DECRYPT_KEY = qualify("decryptKey");

    public static final String MODULE_FLOW = "FLOW";
    public static final String MODULE_DEGRADE = "DEGRADE";
    public static final String MODULE_LOADBALANCER = "LB";
    public static final String MODULE_RETRY = "RETRY";
    public static final int FLOW_EXT_RESOURCE_MODE = 2;

    public static final String DEFAULT_CLIENT_ID_NAME = "X-Udp-Client-Id";
    public static final String DEFAULT_CLIENT_SECRET_NAME = "X-Udp-Client-Secret";
    public static final String TOKEN_KEY_NAME = "Authorization";
    public static final long DEFAULT_JWT_TIMEOUT = 3600_000L;
    public static final long DEFAULT_HTTP_AUTH_TIMEOUT = 1000L;
    public static final String DEFAULT_SESSION_CONTEXT_CLASS = "cn.com.torlario.yusp.commons.session.context.UserContext";

    public static final String OPEN_API_AUTH_TYPE_SIMPLE = "simple";
    public static final String OPEN_API_AUTH_TYPE_JWT = "jwt";
    public static final String OPEN_API_AUTH_TYPE_HTTP = "http";
    public static final String OPEN_API_AUTH_TYPE_IGNORE = "ignore";

    public static final String DEFAULT_TIMESTAMP_NAME = "X-Udp-Timestamp";
    public static final String DEFAULT_NONCE_NAME = "X-Udp-Nonce";
    public static final String DEFAULT_SIGN_NAME = "X-Udp-Sign";
    public static final String DEFAULT_DECRYPT_KEY_NAME = "X-Udp-Decrypt-Key";


    /**
     * Keys run from most to least specific: open API key, route key, then the global key. The
     * global key is always added, so with neither attribute set the result has exactly one entry
     * and with both it has three.
     */
    public static String[] getResources(ServerWebExchange exchange, String module) {
        List<String> list = new ArrayList<>();

        String openApiId = exchange.getAttribute(REQUEST_OPEN_API_ID_ATTR);
        if (openApiId != null) {
            list.add(module + KEY_SEPARATOR + RESOURCE_API_PREFIX_KEY + openApiId);
        }

        Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
        if (route != null && route.getId() != null) {
            list.add(module + KEY_SEPARATOR + RESOURCE_ROUTE_PREFIX_KEY + route.getId());
        }

        list.add(module + KEY_SEPARATOR + RESOURCE_SYS_GLOBAL_KEY);

        return list.toArray(new String[0]);
    }

    /**
     * 日志格式化
     */
    public static String buildRequestLog(boolean success, ServerWebExchange exchange, String msg) {
        // The saved original method and path win over the current request, so the log shows what
        // the client sent even after later rewrites.
        HttpMethod httpMethod = exchange.getAttribute(REQUEST_ORIGIN_METHOD_ATTR);
        if (httpMethod == null) {
            httpMethod = exchange.getRequest().getMethod();
        }
        String method = httpMethod == null ? "" : httpMethod.name();

        RequestPath requestPath = exchange.getAttribute(REQUEST_ORIGIN_PATH_ATTR);
        if (requestPath == null) {
            requestPath = exchange.getRequest().getPath();
        }
        String path = requestPath.value();
        Long startTime = exchange.getAttribute(REQUEST_START_TIME_ATTR);

        HttpStatus statusCode = exchange.getResponse().getStatusCode();
        int code = statusCode == null ? 0 : statusCode.value();

        // E.g. success true, GET /api/x, status 200, started 15 ms ago, msg "ok" gives "Request
        // proxy: GET /api/x [200](15ms) -> ok". A missing status logs 0, and a blank msg adds
        // nothing.
        String rt = "Request " + (success ? "proxy" : "direct") + ": " + method + " " + path + " [" + code + "]";

        if (startTime != null) {
            rt += ("(" + (System.currentTimeMillis() - startTime) + "ms)");
        }
        if (msg != null && !"".equals(msg.trim())) {
            rt += (" -> " + msg);
        }
        return rt;
    }

    /**
     * Encodes twice: the user map's JSON is base64 encoded into UserKey, then the JSON map of
     * UserKey and UserKey_class is base64 encoded again. Both use UTF-8.
     */
    public static String buildBaggageSessionContext(Map<String, Object> userInfo, String userKeyClass) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();

            String userInfoJson = objectMapper.writeValueAsString(userInfo);
            String userKey = new String(Base64.getEncoder().encode(userInfoJson.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

            Map<String, String> contextMap = new HashMap<>(4);
            contextMap.put("UserKey", userKey);
            contextMap.put("UserKey_class", userKeyClass);
            String contextMapJson = objectMapper.writeValueAsString(contextMap);

            return new String(Base64.getEncoder().encode(contextMapJson.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (JsonProcessingException e) {
            // Null tells callers such as the Redis checker to omit the context header.
            return null;
        }
    }

    /**
     * The rewritten body must be fully written into the cached output message before chain.filter
     * runs, hence then(Mono.defer(...)). Any error, including one from later filters, first
     * releases cached buffers and is then re-emitted.
     */
    public static Mono<Void> rewriteRequestBody(
            ServerWebExchange exchange,
            GatewayFilterChain chain,
            BiFunction<ServerWebExchange, String, Mono<String>> rewriteFunction,
            List<String> rmHeaders
    ) {
        ServerRequest serverRequest = ServerRequest.create(exchange, HandlerStrategies.withDefaults().messageReaders());
        // An empty body still calls rewriteFunction, with null, so the function can create a body
        // from nothing; if it returns an empty Mono, the forwarded body is empty.
        Mono<String> modifiedBody = serverRequest.bodyToMono(String.class)
                .flatMap(originalBody -> rewriteFunction.apply(exchange, originalBody))  // 执行 rewriteFunction 函数，对请求体进行修改
                .switchIfEmpty(Mono.defer(() -> rewriteFunction.apply(exchange, null)));  // 如果原始请求体为空，执行自定义逻辑处理修改

        // 构建新的请求体转发对象
        BodyInserter<Mono<String>, ReactiveHttpOutputMessage> bodyInserter = BodyInserters.fromPublisher(modifiedBody, String.class);

        // 创建新的http请求头，并复制原始请求头
        HttpHeaders headers = new HttpHeaders();
        // Copied into a new HttpHeaders so removals here do not touch the original request's
        // headers.
        headers.putAll(exchange.getRequest().getHeaders());

        // 删除新请求头中的 Content-Length 字段，因为当请求体改变时，content-Length 或改变
        headers.remove(HttpHeaders.CONTENT_LENGTH);
        // Null means only Content-Length is dropped.
        if(rmHeaders != null){
            for (String key : rmHeaders) {
                headers.remove(key);
            }
        }

        // 创建新的请求体输出消息对象
        UcgCachedBodyOutputMessage outputMessage = new UcgCachedBodyOutputMessage(exchange, headers);

        // 将修改后的请求体写入 outputMessage，然后继续执行过滤器链
        return bodyInserter.insert(outputMessage, new BodyInserterContext()).then(Mono.defer(() -> {

            // 创建请求装饰器，将新的请求头和请求体消息对象重新封装成新的请求对象
            ServerHttpRequest decorator = decorateRequestBody(exchange, headers, outputMessage);

            // 将新的请求对象放到 exchange 上下文中，并执行 chain.filter() 方法继续执行 过滤器链
            return chain.filter(exchange.mutate().request(decorator).build());
        })).onErrorResume(throwable -> releaseRequestBody(exchange, outputMessage, throwable));
    }

    /**
     * Buffers are released only when the output message reports a cached body; the original error
     * is always propagated.
     */
    private static Mono<Void> releaseRequestBody(ServerWebExchange exchange, UcgCachedBodyOutputMessage outputMessage, Throwable throwable) {
        if(outputMessage.isCached()){
            return outputMessage.getBody().map(DataBufferUtils::release).then(Mono.error(throwable));
        }
        return Mono.error(throwable);
    }

    private static ServerHttpRequestDecorator decorateRequestBody(ServerWebExchange exchange, HttpHeaders headers,
                                                           UcgCachedBodyOutputMessage outputMessage){
        // getHeaders builds a new copy on each call. A positive Content-Length in the given
        // headers is kept; otherwise chunked Transfer-Encoding is declared, since the new body's
        // length is not known here.
        return new ServerHttpRequestDecorator(exchange.getRequest()) {
            @Override
            public HttpHeaders getHeaders() {
                long contentLength = headers.getContentLength();
                HttpHeaders httpHeaders = new HttpHeaders();
                httpHeaders.putAll(headers);
                if (contentLength > 0L) {
                    httpHeaders.setContentLength(contentLength);
                } else {
                    httpHeaders.set(HttpHeaders.TRANSFER_ENCODING, "chunked");
                }

                return httpHeaders;
            }

            // Serves the cached rewritten body, because the original request stream was already
            // consumed by the rewrite.
            public Flux<DataBuffer> getBody() {
                return outputMessage.getBody();
            }
        };
    }

    public static Mono<Void> rewriteResponseBody(
            ServerWebExchange exchange,
            GatewayFilterChain chain,
            BiFunction<ServerWebExchange, String, Mono<String>> modifyBody
    ){

        // Only wraps the response; the rewrite runs later, when a downstream filter writes the
        // body through writeWith.
        return chain.filter(exchange.mutate().response(decorateResponseBody(exchange, modifyBody)).build());
    }

    private static ServerHttpResponse decorateResponseBody(ServerWebExchange exchange,
                                                       BiFunction<ServerWebExchange, String, Mono<String>> modifyBody){
        return new ServerHttpResponseDecorator(exchange.getResponse()) {
            @Override
            public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
                // The upstream body is wrapped in a ClientResponse carrying the original content
                // type so it can be decoded into one String before modifyBody sees it.
                String originalResponseContentType = exchange.getAttribute(ServerWebExchangeUtils.ORIGINAL_RESPONSE_CONTENT_TYPE_ATTR);
                HttpHeaders httpHeaders = new HttpHeaders();
                httpHeaders.add(HttpHeaders.CONTENT_TYPE, originalResponseContentType);
                // Throws NullPointerException if no status code has been set on the response by
                // this point.
                ClientResponse clientResponse = ClientResponse.create(Objects.requireNonNull(exchange.getResponse().getStatusCode()))
                        .headers(headers -> headers.putAll(httpHeaders))
                        .body(Flux.from(body)).build();

                // As with requests, an empty upstream body calls modifyBody with null.
                Mono<String> modifiedBody = clientResponse.bodyToMono(String.class)
                        .flatMap(originalBody -> modifyBody.apply(exchange, originalBody))
                        .switchIfEmpty(Mono.defer(() -> modifyBody.apply(exchange, null)));

                BodyInserter<Mono<String>, ReactiveHttpOutputMessage> bodyInserter = BodyInserters.fromPublisher(modifiedBody,
                        String.class);
                CachedBodyOutputMessage outputMessage = new CachedBodyOutputMessage(exchange,
                        exchange.getResponse().getHeaders());
                return bodyInserter.insert(outputMessage, new BodyInserterContext()).then(Mono.defer(() -> {
                    Flux<DataBuffer> messageBody = outputMessage.getBody();
                    HttpHeaders headers = getDelegate().getHeaders();
                    // Without chunked transfer encoding, Content-Length is overwritten with the
                    // readable byte count of each buffer as it passes, so the header reflects the
                    // rewritten size rather than the upstream one.
                    if (!headers.containsKey(HttpHeaders.TRANSFER_ENCODING)) {
                        messageBody = messageBody.doOnNext(data -> headers.setContentLength(data.readableByteCount()));
                    }

                    return getDelegate().writeWith(messageBody);
                }));
            }

            public Mono<Void> writeAndFlushWith(Publisher<? extends Publisher<? extends DataBuffer>> body) {
                // Flattens the nested publishers in their original order and sends them through
                // writeWith, so streamed writes are rewritten too.
                return writeWith(Flux.from(body).flatMapSequential((p) -> p));
            }
        };
    }

    public static boolean antMatch(String requestPath, List<String> paths) {
        PathMatcher matcher = new AntPathMatcher();
        for (String path : paths) {
            if(matcher.match(path, requestPath)){
                return true;
            }
        }
        return false;
    }
}
