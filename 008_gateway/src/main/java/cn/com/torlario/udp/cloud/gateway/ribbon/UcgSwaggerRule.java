/*
 * A Ribbon rule that lets a request pin itself to one instance: choose reads the current exchange
 * from UcgContext, matches the instance-prefer header against every server's host:port, and
 * otherwise falls back to round robin.
 */
package cn.com.torlario.udp.cloud.gateway.ribbon;

import cn.com.torlario.udp.cloud.gateway.context.UcgContext;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

/**
 * Swagger 消息解析路由，通过 Server 对应的Host 与调用地址对应，进行文档解析请求
 */
public class UcgSwaggerRule extends RoundRobinRule {

    /**
     * The header value is compared with Server.getHostPort, so it takes the form host:port.
     */
    public final static String TARGET_HEADER_KEY = "instance-prefer";

    private final Logger log;

    public UcgSwaggerRule() {
        log = LoggerFactory.getLogger(this.getClass());
    }

    @Override
    public Server choose(Object key) {
        ILoadBalancer lb = getLoadBalancer();
        if (lb == null) {
            return null;
        }

        // The exchange comes from UcgContext rather than from key, so it must already be set when
        // choose runs.
        ServerWebExchange exchange = UcgContext.getExchange();
        ServerHttpRequest request = exchange.getRequest();

        String targetHost = request.getHeaders().getFirst(TARGET_HEADER_KEY);
        // All servers are scanned, not only reachable ones.
        List<Server> allServers = lb.getAllServers();
        for (Server server : allServers) {
            // A missing header yields null, which equalsIgnoreCase never matches, so the request
            // goes to round robin.
            if (server.getHostPort().equalsIgnoreCase(targetHost)) {
                log.trace("[udp-cloud-gateway]: [UcgSwaggerRule] {} -> {}", request.getPath(), server.getHostPort());
                return server;
            }
        }

        return super.choose(key);
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        super.initWithNiwsConfig(clientConfig);
    }
}
