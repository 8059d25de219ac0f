/*
 * Handles token issuing and renewal for OpenAPI clients under /api/auth/token. generate checks a
 * client's id and secret against the configured clients, and refresh checks a presented token
 * against the stored secret of the client named inside it. Both then go through createTokenRt,
 * which signs a new token with that client's secret and an expiry computed from the configured
 * timeout. Failures of the client checks come back as a normal body with a negative code. A
 * disabled OpenAPI is signalled as an error instead.
 */
package cn.com.torlario.udp.cloud.gateway.controller;

import cn.com.torlario.udp.cloud.gateway.config.UcgOpenApiConfig;
import cn.com.torlario.udp.cloud.gateway.controller.vo.GenerateParam;
import cn.com.torlario.udp.cloud.gateway.controller.vo.JwtTokenInfoVO;
import cn.com.torlario.udp.cloud.gateway.controller.vo.RefreshParam;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgOpenApiDepository;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.util.UcgJwtUtils;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import com.auth0.jwt.interfaces.Claim;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import reactor.core.publisher.Mono;

@ResponseBody
@RequestMapping("/api/auth/token")
public class UcgJwtTokenController {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private UcgOpenApiDepository openApiCache;

    @PostMapping("/generate")
    public Mono<JwtTokenInfoVO> generate(@RequestBody GenerateParam param) {
        // A disabled OpenAPI gives an error signal with status 406, not a coded body like the
        // checks below.
        if (!openApiCache.isEnabled()) {
            return Mono.error(new UcgException(HttpStatus.NOT_ACCEPTABLE, "OpenAPI已禁用"));
        }
        String clientId = param.getClientId();
        String clientSecret = param.getClientSecret();
        Map<String, UcgOpenApiConfig.Client> clients = openApiCache.getClients();
        // Codes in generate are -1 for an unknown client, -2 for a non-JWT client and -3 for a
        // wrong secret; refresh numbers its failures differently.
        UcgOpenApiConfig.Client client = clients.get(clientId);

        if (client == null) {
            return Mono.just(new JwtTokenInfoVO(-1, "客户端不存在"));
        }
        if (!UcgUtils.OPEN_API_AUTH_TYPE_JWT.equalsIgnoreCase(client.getAuthType())) {
            return Mono.just(new JwtTokenInfoVO(-2, "当前客户端不支持JWT验证"));
        }
        // A missing secret is rejected here before equals runs. The comparison is an exact,
        // case-sensitive string match.
        if (clientSecret == null || !clientSecret.equals(client.getClientSecret())) {
            return Mono.just(new JwtTokenInfoVO(-3, "密码错误"));
        }
        return Mono.just(createTokenRt(clientId, clientSecret));
    }

    @PostMapping("/refresh")
    public Mono<JwtTokenInfoVO> refresh(@RequestBody RefreshParam param) {
        if (!openApiCache.isEnabled()) {
            return Mono.error(new UcgException(HttpStatus.NOT_ACCEPTABLE, "OpenAPI已禁用"));
        }
        String token = param.getToken();

        // The client id is read from the token before its signature is checked, because the
        // client's secret is needed to verify it.
        Claim claim = UcgJwtUtils.getClaim(token, "client_id");
        if (claim == null) {
            return Mono.just(new JwtTokenInfoVO(-1, "token格式不合法"));
        }
        String clientId = claim.asString();
        // An empty client_id is treated the same as a missing claim, so both give -1.
        if (clientId == null || "".equals(clientId)) {
            return Mono.just(new JwtTokenInfoVO(-1, "token格式不合法"));
        }
        UcgOpenApiConfig.Client client = openApiCache.getClients().get(clientId);
        if (client == null) {
            return Mono.just(new JwtTokenInfoVO(-2, "客户端不存在"));
        }
        if (!UcgUtils.OPEN_API_AUTH_TYPE_JWT.equalsIgnoreCase(client.getAuthType())) {
            return Mono.just(new JwtTokenInfoVO(-3, "当前客户端不支持JWT验证"));
        }

        // The token must verify against the secret stored for the client it names. Otherwise
        // refresh returns -4 and issues nothing.
        if (!UcgJwtUtils.verifyToken(client.getClientSecret(), token)) {
            return Mono.just(new JwtTokenInfoVO(-4, "token校验失败"));
        }
        // The renewed token is signed with the stored secret, just as generate signs with the
        // secret it has just matched.
        return Mono.just(createTokenRt(clientId, client.getClientSecret()));
    }

    private JwtTokenInfoVO createTokenRt(String clientId, String clientSecret) {
        JwtTokenInfoVO rt = new JwtTokenInfoVO();
        long start = System.currentTimeMillis();
        long timeout = openApiCache.getJwtTimeout();

        // The expiry is rounded down to a whole second. For example, start 1000500 plus timeout
        // 3600000 gives 4600500, which becomes 4600000.
        long exp = (start + timeout) / 1000 * 1000;
        Map<String, String> header = new HashMap<>(4);
        // This puts the id in the token header under the same key that refresh later passes to
        // UcgJwtUtils.getClaim.
        header.put("client_id", clientId);

        String newToken = UcgJwtUtils.createToken(clientSecret, exp, header);
        rt.setToken(newToken);
        rt.setTimeout(timeout);
        rt.setExp(exp);
        return rt;
    }
}
