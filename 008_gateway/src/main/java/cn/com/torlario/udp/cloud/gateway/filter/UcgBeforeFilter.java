/*
 * Global gateway filter that stores the request start time and the original path and method as
 * exchange attributes, and binds the exchange to UcgContext. It runs each UcgFilter's preFilter
 * hook before the chain and each successFilter hook after the chain completes. Its order is
 * Integer.MIN_VALUE, so it sorts at or ahead of every other filter here. UcgOpenApiFilter depends
 * on the path and method attributes it stores.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.context.UcgContext;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgDepository;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * @Description 网关前置过滤器
 **/
public class UcgBeforeFilter implements GatewayFilter, GlobalFilter, Ordered {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    protected final List<UcgFilter> ucgFilters;
    protected final List<UcgDepository<?>> ucgDepositories;

    public UcgBeforeFilter(List<UcgFilter> ucgFilters, List<UcgDepository<?>> ucgDepositories) {
        this.ucgFilters = ucgFilters;
        this.ucgDepositories = ucgDepositories;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        Long startTime = System.currentTimeMillis();
        exchange.getAttributes().put(UcgUtils.REQUEST_START_TIME_ATTR, startTime);

        ServerHttpRequest request = exchange.getRequest();
        // Captured here, at the front of the chain, so these keep the path and method as first
        // received; UcgOpenApiFilter fails with 500 if they are absent.
        exchange.getAttributes().put(UcgUtils.REQUEST_ORIGIN_PATH_ATTR, request.getPath());
        exchange.getAttributes().put(UcgUtils.REQUEST_ORIGIN_METHOD_ATTR, request.getMethod());

        // Cleared before setting, so nothing left in the context from earlier use carries into
        // this request.
        UcgContext.clear();
        UcgContext.setExchange(exchange);
        if (ucgFilters != null) {
            for (UcgFilter ucg : ucgFilters) {
                // Each hook's exception is logged and swallowed, so one failing hook neither skips
                // the remaining hooks nor fails the request.
                try {
                    ucg.preFilter(exchange);
                } catch (Exception e) {
                    logger.error("preFilter", e);
                }
            }
        }
        // doOnSuccess fires only when the downstream chain completes without error; on an error
        // signal neither the success hooks nor the final clear run.
        return chain.filter(exchange).doOnSuccess(m -> {
            if (ucgFilters != null) {
                for (UcgFilter ucg : ucgFilters) {
                    try {
                        ucg.successFilter(exchange);
                    } catch (Exception e) {
                        logger.error("successFilter", e);
                    }
                }
            }
            UcgContext.clear();
        });
    }

    @Override
    public int getOrder() {
        return Integer.MIN_VALUE;
    }
}
