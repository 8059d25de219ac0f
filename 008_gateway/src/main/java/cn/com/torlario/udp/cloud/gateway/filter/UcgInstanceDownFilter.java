/*
 * Rejects each request with a 503 UcgException while its depository reports the instance down,
 * naming the instance id in the reason. When the depository is disabled or the instance is up, it
 * passes the exchange on.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgInstanceDownDepository;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class UcgInstanceDownFilter implements UcgFilter {
    /**
     * Shares Integer.MIN_VALUE with UcgBeforeFilter, so the order values alone do not fix which of
     * these two runs first.
     */
    public static final int ORDER = Integer.MIN_VALUE;
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    protected final UcgInstanceDownDepository depository;

    public UcgInstanceDownFilter(UcgInstanceDownDepository depository) {
        this.depository = depository;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        if (!depository.isEnabled()) {
            return chain.filter(exchange);
        }
        logger.trace("[udp-cloud-gateway]: UcgInstanceDownFilter start");

        // The exception is thrown synchronously while the filter is invoked, not returned as an
        // error Mono.
        if (depository.isDown()) {
            throw new UcgException(HttpStatus.SERVICE_UNAVAILABLE, "instance " + this.depository.getInstanceId() + " is down");
        }
        return chain.filter(exchange);
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
