/*
 * Hook receiving the exchange and request body text, returning replacement text.
 */
package cn.com.torlario.udp.cloud.gateway.handler;

import org.springframework.web.server.ServerWebExchange;

/**
 * 修改请求体扩展
 */
public interface UcgRewriteRequestBodyHandler {

    String handle(ServerWebExchange exchange, String body);

}
