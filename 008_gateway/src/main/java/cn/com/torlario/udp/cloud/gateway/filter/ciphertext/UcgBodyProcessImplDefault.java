/*
 * Decrypts request bodies and encrypts response bodies, choosing the algorithm from request
 * headers: request-decode-type for the incoming body and response-encode-type for the outgoing
 * one. Keys are read from the UcgBodyDecryptDepository passed on each call, so nothing key-related
 * is held here. A type value that no case handles goes to the UcgBodyOtherProcess given at
 * construction. The sm2plus path also runs checkBody, which strips a leading timestamp and rejects
 * stale bodies. Both methods throw when their type header is absent.
 */
package cn.com.torlario.udp.cloud.gateway.filter.ciphertext;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgBodyDecryptDepository;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.server.ServerWebExchange;

/**
 * 默认实现，支持
 * <pre>
 * RSA        公钥加密、私钥解密
 * SM4        对称加密、解密
 * SM2        公钥加密、私钥解密
 * SM2PLUS    私钥解密，并校验报文时间
 * </pre>
 * 其他使用方式需要自己扩展{@link UcgBodyOtherProcess}
 */
 public class UcgBodyProcessImplDefault implements UcgBodyProcess {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * Receives every type value matching no case in either direction; with
     * UcgBodyOtherProcessImplDefault such bodies pass through unchanged.
     */
    private UcgBodyOtherProcess ucgBodyOtherProcess;

    public UcgBodyProcessImplDefault(UcgBodyOtherProcess ucgBodyOtherProcess) {
        this.ucgBodyOtherProcess = ucgBodyOtherProcess;
    }

    @Override
    public String requestProcess(String requestBody, UcgBodyDecryptDepository depository, ServerWebExchange exchange) {
        String mingwen = null;
        // The string switch is case-sensitive, so a header of "RSA" goes to the default branch and
        // then to the extension process.
        String type = exchange.getRequest().getHeaders().getFirst(UcgBodyProcessSwitch.REQUEST_TYPE);
        LOGGER.trace("request decode type {}", type);
        // This check must come before the switch, because switching on a null String throws
        // NullPointerException.
        if (null == type) {
            throw new RuntimeException("使用方式错误，缺失解密方式头信息");
        }
        switch(type) {
            case "rsa":
                // Only the private key is loaded because requests are decrypted here; the
                // plaintext bytes are read as UTF-8.
                RSA rsa = new RSA(depository.getRsaPrivateKey(), null);
                mingwen = new String(rsa.decrypt(requestBody, KeyType.PrivateKey), StandardCharsets.UTF_8);
                break;
            case "sm2":
                // 缺少 04 前缀时补齐
                if (!requestBody.startsWith("04")) {
                    // Accepts SM2 ciphertext sent without its leading 04 byte in hex, so "a1b2..."
                    // becomes "04a1b2..." before decryption.
                    requestBody = "04" + requestBody;
                }
                mingwen = SmUtil.sm2(depository.getSm2PrivateKey(), null).decryptStr(requestBody, KeyType.PrivateKey);
                break;
            case "sm2plus":
                // 缺少 04 前缀时补齐
                if (!requestBody.startsWith("04")) {
                    requestBody = "04" + requestBody;
                }
                // Uses its own sm2plus private key, separate from plain sm2, and the decrypted
                // text must start with a timestamp that checkBody removes.
                mingwen = SmUtil.sm2(depository.getSm2PlusPrivateKey(), null).decryptStr(requestBody, KeyType.PrivateKey);

                // 报文检查
                // yyyy-MM-dd HH:mm:ss + 一个分隔字符 + bodyReal
                mingwen = checkBody(mingwen);
                break;
            case "sm4":
                // The stored key text is decoded to raw bytes before the SM4 cipher is built; the
                // result is decoded as UTF-8.
                SymmetricCrypto sm4 = SmUtil.sm4(SecureUtil.decode(depository.getSm4PrivateKey()));
                mingwen = sm4.decryptStr(requestBody, CharsetUtil.CHARSET_UTF_8);
                break;
            default:
                mingwen = ucgBodyOtherProcess.requestProcess(requestBody, depository, exchange);
                break;
        }
        return mingwen;
    }

    @Override
    public String responseProcess(String responseBody, UcgBodyDecryptDepository depository, ServerWebExchange exchange) {
        // The response type comes from the request headers, so the caller picks how its own
        // response is encrypted.
        String type = exchange.getRequest().getHeaders().getFirst(UcgBodyProcessSwitch.RESPONSE_TYPE);
        LOGGER.trace("response encode type {}", type);
        if (null == type) {
            throw new RuntimeException("使用方式错误，缺失加密方式头信息");
        }
        String miwen;
        switch(type) {
            case "rsa":
                // Only the public key is loaded; the ciphertext bytes are returned as a hex
                // string.
                RSA rsa = new RSA(null, depository.getRsaPublicKey());
                miwen = HexUtil.encodeHexStr(rsa.encrypt(responseBody.getBytes(StandardCharsets.UTF_8), KeyType.PublicKey));
                break;
            case "sm2":
                // Output is hex exactly as the library produces it; no 04 trimming is done, unlike
                // the request side, which tolerates its absence.
                miwen = SmUtil.sm2(null, depository.getSm2PublicKey())
                        .encryptHex(responseBody.getBytes(StandardCharsets.UTF_8), KeyType.PublicKey);
                break;
            case "sm4":
                SymmetricCrypto sm4 = SmUtil.sm4(SecureUtil.decode(depository.getSm4PublicKey()));

                // Encrypts the response text and returns hex, with a cipher built from the SM4
                // public-key entry rather than the one used for decryption.
                miwen = sm4.encryptHex(responseBody);
                break;
            default:
                miwen = ucgBodyOtherProcess.responseProcess(responseBody, depository, exchange);
                break;
        }
        return miwen;
    }

    /**
     * ISO_LOCAL_DATE_TIME expects a 'T' between date and time, which is why checkBody swaps the
     * space.
     */
    static DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    /**
     * Expects 19 characters of yyyy-MM-dd HH:mm:ss, one separator at index 19, then the payload
     * from index 20. A body under 20 characters throws StringIndexOutOfBoundsException, and a bad
     * timestamp throws DateTimeParseException.
     */
    private String checkBody(String body) {
        // yyyy-MM-dd HH:mm:ss
        String time = body.substring(0, 19);
        time = time.replace(" ", "T");
        String bodyReal = body.substring(20);
        LocalDateTime dateTime = LocalDateTime.parse(time, formatter);
        // MINUTES.between counts whole minutes truncated toward zero on the server's local clock,
        // so 119 seconds old gives 1 and passes, while 120 seconds gives 2 and is rejected; the
        // same holds for future times.
        long c = ChronoUnit.MINUTES.between(dateTime, LocalDateTime.now());
        // 报文时间检查，
        if (c < -1 || c > 1) {
            throw new RuntimeException("被伪造的非法报文");
        }
        return bodyReal;
    }

}
