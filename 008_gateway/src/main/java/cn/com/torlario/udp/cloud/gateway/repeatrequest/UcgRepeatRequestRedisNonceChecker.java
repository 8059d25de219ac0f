/*
 * Flags repeated nonces with one Redis counter per nonce under a fixed key prefix; check reads the
 * counter's old value, and the key's expiry, set from the depository's cache time, bounds how long
 * a nonce counts as seen.
 */
package cn.com.torlario.udp.cloud.gateway.repeatrequest;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgRepeatRequestDepository;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.support.atomic.RedisAtomicLong;

public class UcgRepeatRequestRedisNonceChecker extends UcgRepeatRequestNonceChecker {

    private static final String REDIS_KEY_PREFIX = "ucg:repeat-request:nonce:";

    private final RedisTemplate<String, String> redisTemplate;

    public UcgRepeatRequestRedisNonceChecker(UcgRepeatRequestDepository depository, RedisTemplate<String, String> redisTemplate) {
        super(depository);
        this.redisTemplate = redisTemplate;
    }

    @Override
    public boolean check(String nonce) {
        // 首次出现的 nonce 计数为 0，否则视为重复请求
        long incr = redisIncr(REDIS_KEY_PREFIX + nonce, depository.getCacheTimeMs());
        // An old value of 0 means the nonce is seen for the first time and passes; 1 or more is a
        // repeat.
        if (incr > 0) {
            return false;
        } else {
            return true;
        }
    }

    public long redisIncr(String key, long timeout) {
        RedisAtomicLong nonceCounter = new RedisAtomicLong(key, Objects.requireNonNull(redisTemplate.getConnectionFactory()));
        long increment = nonceCounter.getAndIncrement();
        // Expiry is set only by the first caller, so repeats do not extend it; a timeout of zero
        // or less sets none here.
        if (increment == 0 && timeout > 0) {
            nonceCounter.expire(timeout, TimeUnit.MILLISECONDS);
        }
        return increment;
    }

}
