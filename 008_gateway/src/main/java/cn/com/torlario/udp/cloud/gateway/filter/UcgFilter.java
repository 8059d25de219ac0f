/*
 * Common type for the gateway's filters: it combines route filter, global filter and ordering, and
 * adds three empty hooks. UcgBeforeFilter calls preFilter and successFilter on each registered
 * implementation.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

public interface UcgFilter extends GatewayFilter, GlobalFilter, Ordered {
    default void preFilter(ServerWebExchange exchange) {

    }

    default void errorFilter(ServerWebExchange exchange) {

    }

    default void successFilter(ServerWebExchange exchange) {

    }
}
