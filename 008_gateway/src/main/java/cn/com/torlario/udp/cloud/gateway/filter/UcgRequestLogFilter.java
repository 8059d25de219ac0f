package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.gateway.config.UcgRequestLogConfig;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 请求日志：转发完成后记录方法、路径、状态与耗时
 */
public class UcgRequestLogFilter implements UcgFilter {

    /**
     * Integer.MIN_VALUE + 50
     */
    public static final int ORDER = Integer.MIN_VALUE + 50;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private UcgRequestLogConfig config;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        return chain.filter(exchange);
    }

    @Override
    public void successFilter(ServerWebExchange exchange) {
        if (config.isEnabled()) {
            logger.info(UcgUtils.buildRequestLog(true, exchange, null));
        }
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
