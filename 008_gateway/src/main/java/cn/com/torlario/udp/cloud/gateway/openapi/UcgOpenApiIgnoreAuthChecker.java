/*
 * Accepts clients whose auth type equals the ignore constant, compared case-insensitively, and
 * lets every request through. check reads none of its arguments and returns an empty map, so no
 * headers are injected.
 */
package cn.com.torlario.udp.cloud.gateway.openapi;

import cn.com.torlario.udp.cloud.gateway.config.UcgOpenApiConfig;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.server.ServerWebExchange;

/**
 * Ignore 认证检测
 * 无需认证，全部放行
 */
public class UcgOpenApiIgnoreAuthChecker implements UcgOpenApiAuthChecker {

    @Override
    public Map<String, String> check(UcgOpenApiConfig.Client client, UcgOpenApiConfig.Path path, String clientSecret, String token, ServerWebExchange exchange) {
        return new HashMap<>(4);
    }

    @Override
    public boolean match(UcgOpenApiConfig.Client client) {
        return client != null && UcgUtils.OPEN_API_AUTH_TYPE_IGNORE.equalsIgnoreCase(client.getAuthType());
    }
}
