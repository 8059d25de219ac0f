package cn.com.torlario.udp.cloud.gateway.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;

import java.util.Date;
import java.util.Map;

/**
 * JWT 工具（HMAC256）
 */
public final class UcgJwtUtils {

    private UcgJwtUtils() {
    }

    /**
     * 生成 token，claims 写入载荷，expMillis 为过期时间戳（毫秒）
     */
    public static String createToken(String secret, long expMillis, Map<String, String> claims) {
        JWTCreator.Builder builder = JWT.create().withExpiresAt(new Date(expMillis));
        claims.forEach(builder::withClaim);
        return builder.sign(Algorithm.HMAC256(secret));
    }

    /**
     * 不校验签名读取载荷项，token 非法或无此项时返回 null
     */
    public static Claim getClaim(String token, String name) {
        Map<String, Claim> claims = getClaims(token);
        if (claims == null) {
            return null;
        }
        return claims.get(name);
    }

    /**
     * 不校验签名读取全部载荷，token 非法时返回 null
     */
    public static Map<String, Claim> getClaims(String token) {
        if (token == null) {
            return null;
        }
        try {
            return JWT.decode(token).getClaims();
        } catch (JWTDecodeException e) {
            return null;
        }
    }

    /**
     * 校验签名与过期时间
     */
    public static boolean verifyToken(String secret, String token) {
        try {
            JWT.require(Algorithm.HMAC256(secret)).build().verify(token);
            return true;
        } catch (JWTVerificationException | IllegalArgumentException e) {
            return false;
        }
    }
}
