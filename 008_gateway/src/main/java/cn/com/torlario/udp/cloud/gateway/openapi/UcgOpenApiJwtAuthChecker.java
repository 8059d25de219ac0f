/*
 * Authenticates OpenAPI clients of the jwt auth type. check applies its gates in order, each
 * failing with a 401 UcgException: the API path must be known, a token must be present, the client
 * must hold that path id, the token's client_id claim must equal the client id, and the signature
 * must verify with the client's secret. It injects no headers and returns null on success rather
 * than an empty map, so callers must accept null.
 */
package cn.com.torlario.udp.cloud.gateway.openapi;

import cn.com.torlario.udp.cloud.gateway.config.UcgOpenApiConfig;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.util.UcgJwtUtils;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import com.auth0.jwt.interfaces.Claim;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;

/**
 * Jwt认证检测
 * 校验当前请求token是否合法，并检测 可访问的Path是否配置
 *  token 中的 client_id 需与当前客户端一致，并使用客户端密钥校验签名
 */
public class UcgOpenApiJwtAuthChecker implements UcgOpenApiAuthChecker{

    @Override
    public Map<String, String> check(UcgOpenApiConfig.Client client, UcgOpenApiConfig.Path path, String clientSecret, String token, ServerWebExchange exchange) {

        if (path == null) {
            throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [OpenAPI] " + client.getClientId() + " API not found");
        }

        if (token == null) {
            throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [OpenAPI] " + client.getClientId() + " token not found");
        }

        if (!client.getPathIds().contains(path.getId())) {
            throw new UcgException(HttpStatus.UNAUTHORIZED,
                    "[udp-cloud-gateway]: [OpenAPI] " + client.getClientId() + " unauthorized request api +" + path.getId());
        }

        // 取 token 最后一段，去掉 Bearer 等前缀
        String[] split = token.trim().split(" ");
        // Only the last space-separated part is kept, so "Bearer abc.def.ghi" yields
        // "abc.def.ghi"; a token without spaces is used as given.
        if (split.length > 1) {
            token = split[split.length - 1];
        }

        // 检查token客户端是否为此客户端
        Claim claim = UcgJwtUtils.getClaim(token, "client_id");
        if (claim == null) {
            throw new UcgException(HttpStatus.UNAUTHORIZED,
                    "[udp-cloud-gateway]: [OpenAPI] " + client.getClientId() + " token verify fail, token client not found");
        }

        // The claim is read before the signature is verified, so a token issued to another client
        // is reported as a client mismatch even when its signature is bad.
        String tokenClientId = claim.asString();
        if (tokenClientId == null || !tokenClientId.equals(client.getClientId())) {
            throw new UcgException(HttpStatus.UNAUTHORIZED,
                    "[udp-cloud-gateway]: [OpenAPI] " + client.getClientId() + " token verify fail, client not match");
        }

        // 检测 token 是否合法
        if (!UcgJwtUtils.verifyToken(client.getClientSecret(), token)) {
            throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [OpenAPI] " + client.getClientId() + " token verify fail");
        }

        return null;
    }

    @Override
    public boolean match(UcgOpenApiConfig.Client client) {
        return client != null && UcgUtils.OPEN_API_AUTH_TYPE_JWT.equalsIgnoreCase(client.getAuthType());
    }
}
