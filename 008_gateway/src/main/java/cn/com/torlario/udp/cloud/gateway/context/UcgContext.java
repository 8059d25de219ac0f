/*
 * Keeps the current ServerWebExchange in a per-thread slot, so code on the same thread can read it
 * after setExchange and until clear removes it.
 */
package cn.com.torlario.udp.cloud.gateway.context;

import org.springframework.web.server.ServerWebExchange;

/**
 * 请求上下文
 *
 */
public class UcgContext {

	private static final ThreadLocal<ServerWebExchange> exchange = new ThreadLocal<>();

	public static void setExchange(ServerWebExchange ex) {
		exchange.set(ex);
	}

	public static ServerWebExchange getExchange() {
		return exchange.get();
	}

	public static void clear() {
		exchange.remove();
	}

}
