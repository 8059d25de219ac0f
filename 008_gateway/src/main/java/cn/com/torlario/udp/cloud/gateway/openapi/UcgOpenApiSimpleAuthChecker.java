/*
 * Checks an OpenAPI client in the simple auth mode: match picks this checker for a client whose
 * auth type is the simple one, ignoring case, and check then rejects the request with 401 unless
 * the API path exists, the secret matches and the client is granted that path.
 */
package cn.com.torlario.udp.cloud.gateway.openapi;

import cn.com.torlario.udp.cloud.gateway.config.UcgOpenApiConfig;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;

/**
 * 简单校验器
 */
public class UcgOpenApiSimpleAuthChecker implements UcgOpenApiAuthChecker {

    @Override
    public Map<String, String> check(UcgOpenApiConfig.Client client, UcgOpenApiConfig.Path path, String clientSecret, String token, ServerWebExchange exchange) {
        // Tested first, so the later path.getId() call never sees null.
        if (path == null) {
            throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [OpenAPI] （" + client.getClientId() + "） API not found");
        }
        if (!client.getClientSecret().equals(clientSecret)) {
            throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [OpenAPI] （" + client.getClientId() + "） secret not match");
        }
        if (!client.getPathIds().contains(path.getId())) {
            // 客户端未被授权访问该 API
            throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [OpenAPI] " + client.getClientId() + " unauthorized request api +" + path.getId());
        }
        // Success returns null, so this checker passes no extra values back.
        return null;
    }

    @Override
    public boolean match(UcgOpenApiConfig.Client client) {
        return client != null && UcgUtils.OPEN_API_AUTH_TYPE_SIMPLE.equalsIgnoreCase(client.getAuthType());
    }
}
