/*
 * Sends a request downstream again when UcgRetryPreFilter has attached a retry rule to the
 * exchange. A new attempt follows a response whose status is in the rule's list, or a failure with
 * any exception other than UcgException. The chain call is wrapped so that each completion or
 * error raises an iteration counter kept in the exchange attributes. Both predicates stop once
 * that counter reaches the rule's retry count. Before each new attempt the previous connection is
 * disposed and the exchange reset, and for the next retry type handleRetry moves the target URL to
 * the following discovered instance.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.config.UcgRetryConfig;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.support.DelegatingServiceInstance;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.Connection;
import reactor.retry.Repeat;
import reactor.retry.RepeatContext;
import reactor.retry.Retry;
import reactor.retry.RetryContext;

public class UcgRetryFilter implements GlobalFilter, Ordered {
	
	private static final Logger logger = LoggerFactory.getLogger(UcgRetryFilter.class);
	
    public static final int ORDER = 10300;

    /**
     * Exchange attribute counting finished attempts: absent before the first, 0 after it, 1 after
     * the second, and so on.
     */
    public static final String RETRY_ITERATION_KEY = "retry_iteration";

    private final LoadBalancerClient loadBalancerClient;

    private final DiscoveryClient discoveryClient;

    public UcgRetryFilter(LoadBalancerClient loadBalancerClient, DiscoveryClient discoveryClient) {
        this.loadBalancerClient = loadBalancerClient;
        this.discoveryClient = discoveryClient;
    }

    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Stored by UcgRetryPreFilter; when absent the request passes straight through.
        UcgRetryConfig.Rule rule = exchange.getAttribute(UcgUtils.RETRY_RULE);
        if (rule == null) {
            return chain.filter(exchange);
        }
        logger.trace("[udp-cloud-gateway]: UcgRetryFilter start");
        return retryFilter(rule).filter(exchange, chain);
    }

    public GatewayFilter retryFilter(UcgRetryConfig.Rule rule) {
        int retries = rule.getRetries();
        // Repeat path, asked after a successful completion. It wants another attempt only when the
        // status is in the rule's statuses and the limit is not yet reached.
        Predicate<RepeatContext<ServerWebExchange>> repeatPredicate = context -> {
            ServerWebExchange exchange = context.applicationContext();
            if (exceedsMaxIterations(exchange, retries)) {
                return false;
            }
            // 重试状态码
            HttpStatus statusCode = exchange.getResponse().getStatusCode();
            boolean statusRetry = (statusCode != null && rule.getStatuses().contains(statusCode));
            if (statusRetry) {
                handleRetry(exchange, rule);
            }
            return statusRetry;
        };
        Repeat<ServerWebExchange> statusCodeRepeat = Repeat.onlyIf(repeatPredicate)
                .doOnRepeat(context -> reset(context.applicationContext()));
        // Retry path, asked on error. A UcgException is final; any other throwable is retried
        // while the limit allows.
        Predicate<RetryContext<ServerWebExchange>> retryPredicate = context -> {
            ServerWebExchange exchange = context.applicationContext();
            if (exceedsMaxIterations(exchange, retries)) {
                return false;
            }
            Throwable exception = context.exception();
            // 判断是否是业务异常
            boolean retry = (exception != null && !(exception instanceof UcgException));
            if (retry) {
                handleRetry(exchange, rule);
            }
            return retry;
        };
        Retry<ServerWebExchange> exceptionRetry = Retry.onlyIf(retryPredicate)
                .doOnRetry(context -> reset(context.applicationContext())).retryMax(retries);
        return apply(statusCodeRepeat, exceptionRetry);
    }

    // 路由
    public void handleRetry(ServerWebExchange exchange, UcgRetryConfig.Rule rule) {
        // Only the next type changes the target. It picks the instance after the current one in
        // the discovery list, wrapping around; other types leave the URL so the same target is
        // sent to again.
        Integer iteration = exchange.getAttribute(RETRY_ITERATION_KEY);
        logger.trace("[udp-cloud-gateway]: [Retry] Iteration {} -> {}", rule.getResource(), iteration);
        // 重试策略不是next时，直接返回
        if (rule.getRetryType() != UcgRetryConfig.RetryType.next) {
            return;
        }
        // The lb URL's host is taken as the service id for discovery; getRequiredAttribute fails
        // if the original URL set is absent.
        URI lbUrl = getLBUrl(exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_ORIGINAL_REQUEST_URL_ATTR));
        if (lbUrl == null) {
            return;
        }
        String serviceId = lbUrl.getHost();
        List<ServiceInstance> allServers = discoveryClient.getInstances(serviceId);
        if (allServers.size() == 0) {
            return;
        }
        URI requestUrl = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
        // current ends as the 1-based position of the instance matching the current host and port,
        // which makes current % size the 0-based index of the next one. With three instances and a
        // match at position 3, index is 3 % 3 = 0, the first. With no match, current equals the
        // size and the index is 0.
        int current = 0;
        for (ServiceInstance server : allServers) {
            current++;
            if (requestUrl.getHost().equals(server.getHost()) && requestUrl.getPort() == server.getPort()) {
                break;
            }
        }
        int index = current % allServers.size();
        ServiceInstance newServer = allServers.get(index);
        // The scheme comes from the instance's secure flag, so a secure instance is called over
        // https.
        String overrideScheme = newServer.isSecure() ? "https" : "http";
        URI newRequestUrl = loadBalancerClient.reconstructURI(
                new DelegatingServiceInstance(newServer, overrideScheme), lbUrl);
        logger.trace("[udp-cloud-gateway]: [Retry] Next {} -> {}", requestUrl, newRequestUrl);
        exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, newRequestUrl);
    }

    /**
     * Returns the first URI whose scheme is exactly "lb", or null for a null set or when none has
     * that scheme.
     */
    public URI getLBUrl(LinkedHashSet<URI> uris) {
        if (uris == null) {
            return null;
        }
        for (URI uri : uris) {
            if (uri.getScheme().equals("lb")) {
                return uri;
            }
        }
        return null;
    }

    /**
     * With retries = 2, attempts finish with iteration 0, 1 and 2. The check passes at 0 and 1 and
     * stops at 2, allowing at most three sends.
     */
    public boolean exceedsMaxIterations(ServerWebExchange exchange, long retries) {
        Integer iteration = exchange.getAttribute(RETRY_ITERATION_KEY);

        return iteration != null && iteration >= retries;
    }

    /**
     * Disposes the previous response's connection, if one is stored, and drops it from the
     * attributes. The gateway's routing state is then reset so the next attempt is routed again.
     */
    public void reset(ServerWebExchange exchange) {
        Connection conn = exchange.getAttribute(ServerWebExchangeUtils.CLIENT_RESPONSE_CONN_ATTR);
        if (conn != null) {
            conn.dispose();
            exchange.getAttributes().remove(ServerWebExchangeUtils.CLIENT_RESPONSE_CONN_ATTR);
        }
        ServerWebExchangeUtils.reset(exchange);
    }

    /**
     * retryWhen wraps the chain first and repeatWhen wraps the result, so errors are retried
     * before a completed response's status is judged. Both receive the exchange as application
     * context so their predicates can read its attributes.
     */
    public GatewayFilter apply(Repeat<ServerWebExchange> repeat, Retry<ServerWebExchange> retry) {
        return (exchange, chain) -> {
            Publisher<Void> publisher = chain.filter(exchange)
		        .doOnSuccess(aVoid -> updateIteration(exchange))
		        .doOnError(throwable -> updateIteration(exchange));
            if (retry != null) {
                publisher = ((Mono) publisher).retryWhen(reactor.util.retry.Retry.withThrowable(
                        retry.withApplicationContext(exchange)));
            }
            if (repeat != null) {
                publisher = ((Mono) publisher).repeatWhen(repeat.withApplicationContext(exchange));
            }
            return Mono.fromDirect(publisher);
        };
    }

    private void updateIteration(ServerWebExchange exchange) {
        // Starts from -1, so the first finished attempt records 0.
        int iteration = exchange.getAttributeOrDefault(RETRY_ITERATION_KEY, -1);
        int newIteration = iteration + 1;
        exchange.getAttributes().put(RETRY_ITERATION_KEY, newIteration);
    }

    @Override
    public int getOrder() {
        // 10300, higher than UcgRetryPreFilter's 10200, the filter that stores the rule read here.
        return ORDER;
    }
    
}
