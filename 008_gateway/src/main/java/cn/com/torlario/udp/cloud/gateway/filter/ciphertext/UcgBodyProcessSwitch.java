package cn.com.torlario.udp.cloud.gateway.filter.ciphertext;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgBodyDecryptDepository;

import org.springframework.web.server.ServerWebExchange;

/**
 * 自动加解密开关及相关请求头
 */
public interface UcgBodyProcessSwitch {

    /**
     * Header names shared by the switch and the processor. Both TYPE values are read from the
     * incoming request.
     */
    String REQUEST_SWITCH = "request-decode-switch";
    String REQUEST_TYPE = "request-decode-type";

    /**
     * The response header names are looked up on the request too, since the client sets them.
     */
    String RESPONSE_SWITCH = "response-encode-switch";
    String RESPONSE_TYPE = "response-encode-type";

    /**
     * 判断是否需要自动解密
     * @param exchange  WebFlux ServerWebExchange
     * @param depository 密钥仓库
     * @return true/false
     */
    boolean requestProcessSwitch(ServerWebExchange exchange, UcgBodyDecryptDepository depository);

    /**
     * 判断是否需要自动加密
     * @param exchange  WebFlux ServerWebExchange
     * @param depository 密钥仓库
     * @return true/false
     */
    boolean responseProcessSwitch(ServerWebExchange exchange, UcgBodyDecryptDepository depository);
}
