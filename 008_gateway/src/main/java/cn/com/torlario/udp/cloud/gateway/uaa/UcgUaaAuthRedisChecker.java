/*
 * Checks a request's token against Redis and turns the token's JWT claims into a session-context
 * header. checkToken takes the token from a header or query parameter via getToken and looks up
 * "access:"+token through a small local cache in front of Redis. It rejects a missing token or
 * missing Redis entry with UNAUTHORIZED, then builds the context with buildContext, which hands
 * off to UcgUtils.buildBaggageSessionContext. Misses are cached as an empty string, so a token
 * written to Redis just after a miss stays rejected until that cache entry expires.
 */
package cn.com.torlario.udp.cloud.gateway.uaa;

import cn.com.torlario.udp.cloud.gateway.config.UcgUaaAuthConfig;
import cn.com.torlario.udp.cloud.gateway.exception.UcgException;
import cn.com.torlario.udp.cloud.gateway.util.UcgJwtUtils;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import com.auth0.jwt.interfaces.Claim;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * Redis认证检查器
 */
public class UcgUaaAuthRedisChecker implements UcgUaaAuthChecker {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final RedisTemplate<String, String> redisTemplate;

    private final LoadingCache<String, String> tokenCache;

    public UcgUaaAuthRedisChecker(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
        // At most 200 keys, each kept 10 seconds after loading, so repeated checks of one token
        // hit Redis at most about once per 10 seconds.
        this.tokenCache = CacheBuilder.newBuilder()
                .maximumSize(200).expireAfterWrite(10, TimeUnit.SECONDS)
                .build(new CacheLoader<String, String>() {
                    @Override
                    public String load(String key) throws Exception {
                        String cache = redisTemplate.opsForValue().get(key);
                        if(cache == null){
                            // Guava loaders may not return null, so an absent key is stored as ""
                            // and checkToken treats "" as not found.
                            return "";
                        }
                        return cache;
                    }
                });
    }

    @Override
    public Map<String, String> checkToken(ServerHttpRequest request, UcgUaaAuthConfig config) {
        String token  = getToken(request, config);
        // An empty header value gives an empty token rather than null, so only a request with
        // neither header nor parameter fails here.
        if(token == null){
            throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [UaaAuth] token not found");
        }
        // getUnchecked rethrows any loader failure, such as a Redis error, as an unchecked
        // exception instead of a 401.
        String redisToken = tokenCache.getUnchecked("access:"+token);
        if(redisToken == null || "".equals(redisToken)){
            throw new UcgException(HttpStatus.UNAUTHORIZED, "[udp-cloud-gateway]: [UaaAuth] token {"+token+"} not found");
        }
        Map<String, Claim> claims = UcgJwtUtils.getClaims(token);
        if(claims == null){
            logger.warn("[udp-cloud-gateway]: [UaaAuth] token claims not found");
            // A token that is in Redis but yields no claims is not rejected; the caller gets null
            // instead of a header map.
            return null;
        }
        Map<String, String> headers = new HashMap<>(4);
        String context = buildContext(claims, config.getSessionContextClass());
        // The header is left out when the context cannot be serialized, leaving an empty but
        // non-null map.
        if(context != null){
            headers.put(UcgUtils.BAGGAGE_SESSION_CONTEXT_NAME, context);
        }
        return headers;
    }

    /**
     * Claims with a null value are skipped. Each remaining claim keeps its JSON type (text, number,
     * ...) in the session context.
     */
    public String buildContext(Map<String, Claim> claims, String userKeyClass){
        Map<String, Object> userInfo = new HashMap<>(4);
        for (Map.Entry<String, Claim> entry : claims.entrySet()) {
            if (null != entry.getValue()) {
                userInfo.put(entry.getKey(), entry.getValue().as(Object.class));
            }
        }
        return UcgUtils.buildBaggageSessionContext(userInfo, userKeyClass);
    }

    /**
     * Only the last space-separated word of the header is kept, e.g. "Bearer abc" trims and splits
     * to ["Bearer","abc"] and gives "abc", while a bare "abc" gives "abc".
     */
    public String getToken(ServerHttpRequest request, UcgUaaAuthConfig config) {
        String token = request.getHeaders().getFirst(config.getTokenHeaderName());
        if (token != null) {
            String[] tokens = token.trim().split(" ");
            return tokens[tokens.length - 1];
        }

        // Used only when the header is absent; may still be null, which checkToken rejects.
        return request.getQueryParams().getFirst(config.getTokenParamName());
    }
}
