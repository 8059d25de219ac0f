package cn.com.torlario.udp.cloud.gateway.openapi;

import cn.com.torlario.udp.cloud.gateway.config.UcgOpenApiConfig;

import java.util.Map;

import org.springframework.web.server.ServerWebExchange;

/**
 * OpenAPI 认证检查
 */
public interface UcgOpenApiAuthChecker {

    /**
     * 通过检测
     * @param client 客户端信息
     * @param path API信息
     * @param clientSecret 密钥
     * @param token 认证数据
     * @param exchange WebFlux ServerWebExchange
     * @return Map 返回通过检测后需要注入的请求头信息
     */
    Map<String, String> check(UcgOpenApiConfig.Client client, UcgOpenApiConfig.Path path, String clientSecret, String token, ServerWebExchange exchange);

    /**
     * 匹配检查器类型
     * @param client 客户端信息
     * @return true/false
     */
    boolean match(UcgOpenApiConfig.Client client);

}
