package cn.com.torlario.udp.cloud.gateway.filter.ciphertext;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgBodyDecryptDepository;

import org.springframework.web.server.ServerWebExchange;

/**
 * 扩展加解密处理
 * @see UcgBodyProcess
 */
public  interface UcgBodyOtherProcess {

    /**
     *  请求报文解密扩展入口 see {@link UcgBodyProcess#requestProcess(String, UcgBodyDecryptDepository, ServerWebExchange)}
     * @param requestBody 请求报文
     * @param depository 仓库
     * @param exchange WebFlux ServerWebExchange
     * @return String 返回解密后的明文数据
     */
    default String requestProcess(String requestBody, UcgBodyDecryptDepository depository, ServerWebExchange exchange) {
        // Returns the body unchanged by default. The default processor sends every unmatched type
        // header here, so such bodies pass through as plain text unless this is overridden.
        return requestBody;
    }

    /**
     * 响应报文加密扩展入口  see {@link UcgBodyProcess#responseProcess(String, UcgBodyDecryptDepository, ServerWebExchange)}
     * @param responseBody 响应报文
     * @param depository 仓库
     * @param exchange WebFlux ServerWebExchange
     * @return String 返回加密后数据
     */
    default String responseProcess(String responseBody, UcgBodyDecryptDepository depository, ServerWebExchange exchange) {
        // Returns the response unchanged by default. Unmatched response type headers end up here.
        return responseBody;
    }
}
