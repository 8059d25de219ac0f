/*
 * Is the WebFlux counterpart of the servlet address filter and sees every request. Requests
 * outside the actuator base path pass untouched; for the rest, the client address from
 * UcWebFluxIpUtils is compared against the trimmed whitelist entries. Rejections are signalled by
 * throwing UcException with 500 or 403 instead of continuing the chain.
 */
package cn.com.torlario.udp.cloud.actuate.iplimit.filter;

import cn.com.torlario.udp.cloud.actuate.iplimit.UcActuateIpLimitProperties;
import cn.com.torlario.udp.cloud.commons.exception.UcException;
import cn.com.torlario.udp.cloud.commons.util.UcWebFluxIpUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.autoconfigure.endpoint.web.WebEndpointProperties;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

public class UcgActuateIpLimitWebFluxFilter implements WebFilter {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final WebEndpointProperties webEndpointProperties;
    private final UcActuateIpLimitProperties properties;

    public UcgActuateIpLimitWebFluxFilter(WebEndpointProperties webEndpointProperties,
                                          UcActuateIpLimitProperties properties) {
        this.webEndpointProperties = webEndpointProperties;
        this.properties = properties;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {

        String path = exchange.getRequest().getPath().toString();
        // This is a prefix test on the raw path string: with base path /actuator, /actuator/health
        // is checked while /api/orders passes straight through.
        if (!path.startsWith(webEndpointProperties.getBasePath())) {
            return chain.filter(exchange);
        }
        if(properties.getWhiteIps() == null || properties.getWhiteIps().size() == 0){
        	return chain.filter(exchange);
        }

        String ip = UcWebFluxIpUtils.getIp(exchange.getRequest(), properties.isWithProxy());
        if (ip == null) {
            logger.error("[udp-cloud]: {} address not found", "");
            // Thrown directly from filter() rather than returned as an error Mono, so the
            // exception surfaces before any chain processing begins.
            throw new UcException(HttpStatus.INTERNAL_SERVER_ERROR);
        }

        List<String> whiteIps = properties.getWhiteIps();
        for (String whiteIp : whiteIps) {
            if (ip.equals(whiteIp.trim())) {
                logger.trace(ip+" be allowed to request actuator");
                return chain.filter(exchange);
            }
        }
        // Reached only when no entry matched; unlike the servlet filter, no warning is logged
        // here.
        throw new UcException(HttpStatus.FORBIDDEN);
    }
}
