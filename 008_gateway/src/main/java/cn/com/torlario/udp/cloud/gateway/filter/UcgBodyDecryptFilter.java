/*
 * Request-side filter that replaces the body with the output of UcgBodyProcess.requestProcess when
 * the depository is enabled and UcgBodyProcessSwitch accepts the exchange. Otherwise it passes the
 * exchange through untouched. Any failure in the processing is logged and surfaced as a 403
 * UcgException.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgBodyDecryptDepository;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.filter.ciphertext.UcgBodyProcess;
import cn.com.torlario.udp.cloud.gateway.filter.ciphertext.UcgBodyProcessSwitch;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class UcgBodyDecryptFilter implements UcgFilter {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Larger than the orders of the instance-down, IP-limit and OpenAPI filters, so it sorts after
     * all three.
     */
    public static final int ORDER = Integer.MIN_VALUE + 10000;
    private final UcgBodyDecryptDepository depository;
    private UcgBodyProcess ucgBodyProcess;
    private UcgBodyProcessSwitch ucgBodyProcessSwitch;

    public UcgBodyDecryptFilter(UcgBodyDecryptDepository depository
            , UcgBodyProcess ucgBodyProcess
            , UcgBodyProcessSwitch ucgBodyProcessSwitch) {
        this.depository = depository;
        this.ucgBodyProcess = ucgBodyProcess;
        this.ucgBodyProcessSwitch = ucgBodyProcessSwitch;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        if (!depository.isEnabled()) {
            return chain.filter(exchange);
        }
        logger.trace("[udp-cloud-gateway]: UcgBodyDecryptFilter start");

        String requestPath = exchange.getRequest().getPath().toString();

        // The switch decides per exchange using the shared depository; a false answer skips body
        // rewriting entirely.
        if (!this.ucgBodyProcessSwitch.requestProcessSwitch(exchange, this.depository)) {
            logger.trace("[udp-cloud-gateway]: [BodyDecrypt] skip, path: {}", requestPath);
            return chain.filter(exchange);
        }

        return UcgUtils.rewriteRequestBody(exchange, chain, (serverWebExchange, raw) -> {
            // A null raw body yields an empty Mono instead of calling the processor.
            if (raw == null) {
                return Mono.empty();
            }
            try {
                return Mono.just(this.ucgBodyProcess.requestProcess(raw, this.depository, exchange));
            } catch (Exception e) {
                logger.error("body decode error", e);
                throw new UcgException(HttpStatus.FORBIDDEN, "body decode error");
            }
        }, null);
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
