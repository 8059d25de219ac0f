package cn.com.torlario.udp.cloud.gateway.repeatrequest;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgRepeatRequestDepository;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

/**
 * Keeps nonces in memory on this instance only. Each nonce expires getCacheTimeMs after it is
 * written, and at most 10000 are held. An evicted nonce counts as unseen.
 */
public class UcgRepeatRequestMemNonceChecker extends UcgRepeatRequestNonceChecker {

    private final LoadingCache<String, String> nonceCache;

    public UcgRepeatRequestMemNonceChecker(UcgRepeatRequestDepository depository) {
        super(depository);
        this.nonceCache = CacheBuilder.newBuilder()
                .maximumSize(10000)
                .expireAfterWrite(depository.getCacheTimeMs(), TimeUnit.MILLISECONDS)
                .build(new CacheLoader<String, String>() {
                    @Override
                    public String load(String key) {
                        return "";
                    }
                });
    }

    @Override
    public boolean check(String nonce) {
        // Read and written in one step, so of two requests with the same nonce only one passes.
        // The nonce is written on every call, so a repeat inside the window also restarts its
        // expiry.
        String cachedNonce = nonceCache.asMap().put(nonce, nonce);
        if (nonce.equalsIgnoreCase(cachedNonce)) {
            return false;
        }
        return true;
    }
}
