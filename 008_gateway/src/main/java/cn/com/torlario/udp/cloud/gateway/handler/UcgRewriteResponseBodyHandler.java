/*
 * Hook receiving the exchange and response body text, returning replacement text.
 */
package cn.com.torlario.udp.cloud.gateway.handler;

import org.springframework.web.server.ServerWebExchange;

/**
 * 修改响应体扩展
 */
public interface UcgRewriteResponseBodyHandler {

    String handle(ServerWebExchange exchange, String body);

}
