/*
 * Enforces IP blacklist and whitelist ranges from its depository. The client address is resolved
 * by UcWebFluxIpUtils using the depository's isWithProxy flag, converted to a long, and compared
 * against inclusive ranges. A blacklisted address gets 403. When a whitelist exists, an address
 * outside it also gets 403.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.commons.util.UcIpUtils;
import cn.com.torlario.udp.cloud.commons.util.UcWebFluxIpUtils;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgIpLimitDepository;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class UcgIpLimitFilter implements UcgFilter {
    public static final int ORDER = Integer.MIN_VALUE + 100;
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    protected final UcgIpLimitDepository depository;

    public UcgIpLimitFilter(UcgIpLimitDepository depository) {
        this.depository = depository;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        if (!this.depository.isEnabled()) {
            return chain.filter(exchange);
        }
        logger.trace("[udp-cloud-gateway]: UcgIPLimitFilter start");
        this.handle(exchange);
        return chain.filter(exchange);
    }

    public void handle(ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        String ip = UcWebFluxIpUtils.getIp(request, depository.isWithProxy());

        // An unresolvable address is a 500, and the reason text then ends in the literal null.
        if (ip == null) {
            throw new UcgException(HttpStatus.INTERNAL_SERVER_ERROR, "[udp-cloud-gateway]: [IPLimit] " + ip);
        }
        long longIp = UcIpUtils.ipToLong(ip);
        // The blacklist is checked first, so an address that lies in both lists is rejected.
        // Bounds are inclusive: with start 100 and end 200, a longIp of 200 matches.
        for (UcgIpLimitDepository.IpArea ipArea : depository.getBlackIpAreas()) {
            if (longIp >= ipArea.getStart() && longIp <= ipArea.getEnd()) {
                throw new UcgException(HttpStatus.FORBIDDEN, "[udp-cloud-gateway]: [IPLimit] " + ip + " 在黑名单");
            }
        }
        // An empty whitelist admits every address that is not blacklisted; a non-empty one admits
        // only addresses inside at least one of its ranges.
        if (this.depository.getWhiteIpAreas().size() > 0) {
            for (UcgIpLimitDepository.IpArea ipArea : depository.getWhiteIpAreas()) {
                if (longIp >= ipArea.getStart() && longIp <= ipArea.getEnd()) {
                    return;
                }
            }
            throw new UcgException(HttpStatus.FORBIDDEN, "[udp-cloud-gateway]: [IPLimit] " + ip + " 不在白名单");
        }
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
