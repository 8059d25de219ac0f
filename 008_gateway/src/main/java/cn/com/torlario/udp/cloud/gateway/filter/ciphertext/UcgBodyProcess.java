package cn.com.torlario.udp.cloud.gateway.filter.ciphertext;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgBodyDecryptDepository;

import org.springframework.web.server.ServerWebExchange;

/**
 * 加密解密逻辑类
 */
public interface UcgBodyProcess {

    /**
     * 请求报文解密
     * @param requestBody 请求报文
     * @param depository 密钥仓库 {@link UcgBodyDecryptDepository}
     * @param exchange WebFlux ServerWebExchange
     * @return String 返回解密后的明文数据
     */
    default String requestProcess(String requestBody, UcgBodyDecryptDepository depository, ServerWebExchange exchange) {
        // Hands the body back untouched. UcgBodyProcessImplDefault overrides both methods and
        // picks the algorithm from a request header.
        return requestBody;
    }

    /**
     * 响应报文加密
     * @param responseBody 响应报文
     * @param depository 密钥仓库 {@link UcgBodyDecryptDepository}
     * @param exchange WebFlux ServerWebExchange
     * @return String 返回加密后数据
     */
    default String responseProcess(String responseBody, UcgBodyDecryptDepository depository, ServerWebExchange exchange) {
        // Returns the response as given, with no encryption applied.
        return responseBody;
    }
}
