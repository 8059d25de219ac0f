/*
 * Rejects replayed or forged requests on configured paths and methods while the depository's
 * switch is on. Each such request must carry timestamp, nonce and signature headers, under names
 * taken from the depository. The timestamp must lie within the cache window of the gateway clock,
 * and the signature must equal the hex MD5 of sign key, timestamp and nonce. The nonce checker
 * must also accept the nonce. Any failure throws a 403 ResponseStatusException instead of calling
 * the chain.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.commons.util.UcCryptoUtils;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgRepeatRequestDepository;
import cn.com.torlario.udp.cloud.gateway.repeatrequest.UcgRepeatRequestNonceChecker;
import cn.com.torlario.udp.cloud.gateway.util.UcgUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class UcgRepeatRequestFilter implements UcgFilter {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Close to the minimum int, so under lower-first ordering it sorts ahead of the other filters
	 * shown here.
	 */
	public static final int ORDER = Integer.MIN_VALUE + 10;
    private final UcgRepeatRequestDepository depository;
    private final UcgRepeatRequestNonceChecker nonceChecker;

    public UcgRepeatRequestFilter(UcgRepeatRequestDepository depository, UcgRepeatRequestNonceChecker nonceChecker) {
        this.depository = depository;
        this.nonceChecker = nonceChecker;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
    	// 过滤开关
        if (!depository.isEnabled()) {
            return chain.filter(exchange);
        }
        logger.trace("[udp-cloud-gateway]: UcgRepeatRequestFilter start");
        String requestPath = exchange.getRequest().getPath().toString();
        if (!UcgUtils.antMatch(requestPath, depository.getPaths())) {
            logger.trace("[udp-cloud-gateway]: [RepeatRequest] ignored path: {}", requestPath);
            return chain.filter(exchange);
        }
        HttpMethod method = exchange.getRequest().getMethod();
        boolean needCheck = false;
        // A request is checked only when its method is one of the configured methods; any other
        // method passes through.
        for (HttpMethod target : depository.getMethods()) {
            if (target == method) {
                needCheck = true;
                break;
            }
        }
        // 请求方法
        if (!needCheck) {
            logger.trace("[udp-cloud-gateway]: [RepeatRequest] ignored method: {}", method);
            return chain.filter(exchange);
        }
        // 验签
        String timestamp = exchange.getRequest().getHeaders().getFirst(depository.getTimestampName());
        String nonce = exchange.getRequest().getHeaders().getFirst(depository.getNonceName());
        String sign = exchange.getRequest().getHeaders().getFirst(depository.getSignName());
        // All three headers are required; a missing or empty one fails before any parsing.
        if (StringUtils.isEmpty(timestamp) || StringUtils.isEmpty(nonce) || StringUtils.isEmpty(sign)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "nonce sign param check fail");
        }
        long requestTime;
        try {
            // A non-numeric timestamp, such as "12a", fails with a 403 that names the timestamp
            // header.
            requestTime = Long.parseLong(timestamp);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "repeat request param check fail: " + depository.getTimestampName());
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The window is symmetric. With a cache time of 60000 ms, a timestamp up to one minute
        // ahead of or behind the gateway clock passes.
        if (Math.abs(currentTimeMillis - requestTime) > depository.getCacheTimeMs()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "repeat request check fail: expired request - " + depository.getCacheTimeMs());
        }
        // The expected signature is MD5 over sign key, timestamp and nonce concatenated in that
        // order, rendered as hex.
        byte[] signBytes = UcCryptoUtils.md5(depository.getSignKey() + timestamp + nonce);
        String targetSign = UcCryptoUtils.toHexString(signBytes);
        // Both sides are lower-cased so hex case does not matter, and MessageDigest.isEqual
        // compares the bytes without stopping at the first difference. A null hex result counts as
        // a mismatch.
        if (targetSign == null || !MessageDigest.isEqual(
                targetSign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                sign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "repeat request check fail: sign check fail");
        }
        // The nonce is checked last, only after the signature verifies; a false result from the
        // checker is treated as a repeated request.
        if (!nonceChecker.check(nonce)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "repeat request check fail: repeated request");
        }
        return chain.filter(exchange);
    }

    public int getOrder() {
        return ORDER;
    }
    
}
