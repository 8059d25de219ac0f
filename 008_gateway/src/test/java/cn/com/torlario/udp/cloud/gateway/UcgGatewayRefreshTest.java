package cn.com.torlario.udp.cloud.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * IP limit and instance down, switched on and changed through a config refresh.
 */
class UcgGatewayRefreshTest {

	private static final String IP = "udp.cloud.gateway.ip-limit.";

	private static final Map<String, Object> props = new HashMap<>();

	private static HttpServer upstream;

	private static ConfigurableApplicationContext ctx;

	private static WebTestClient client;

	@BeforeAll
	static void start() throws Exception {
		upstream = GatewayTestSupport.upstream();
		UcgGatewayTest.route(props, 0, "plain", "http://127.0.0.1:" + upstream.getAddress().getPort(), "/plain/**");
		props.put("udp.cloud.gateway.open-api.ignore-paths", "/plain/**");
		ctx = GatewayTestSupport.gateway(props);
		client = GatewayTestSupport.client(ctx);
	}

	@AfterAll
	static void stop() {
		ctx.close();
		upstream.stop(0);
	}

	@AfterEach
	void reset() {
		refresh(IP + "black-ips", "", IP + "white-ips", "", IP + "with-proxy", "false", "udp.cloud.gateway.instance-down.ids", "");
	}

	private static void refresh(String... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			props.put(kv[i], kv[i + 1]);
		}
		ctx.getBean(ContextRefresher.class).refresh();
	}

	private void get(int status, String... headers) {
		client.get().uri("/plain/a").headers(h -> {
			for (int i = 0; i < headers.length; i += 2) {
				h.add(headers[i], headers[i + 1]);
			}
		}).exchange().expectStatus().isEqualTo(status);
	}

	@Test
	void ipLimit() {
		get(200);
		refresh(IP + "black-ips", "127.0.0.1");
		client.get().uri("/plain/a").exchange().expectStatus().isForbidden().expectBody(String.class).isEqualTo("403 Forbidden");
		refresh(IP + "black-ips", "", IP + "white-ips", "10.0.0.1-10.0.0.9");
		get(403);
		get(403, "X-Forwarded-For", "10.0.0.5");
		refresh(IP + "with-proxy", "true");
		get(200, "X-Forwarded-For", "10.0.0.5");
		get(403, "X-Forwarded-For", "10.0.1.5");
	}

	@Test
	void instanceDown() {
		Map<?, ?> state = client.get().uri("/actuator/ucg/instanceDown").exchange().expectStatus().isOk()
				.expectBody(Map.class).returnResult().getResponseBody();
		assertThat(state.get("isDown")).isEqualTo(false);
		get(200);
		refresh("udp.cloud.gateway.instance-down.ids", "other:1," + state.get("instanceId"));
		client.get().uri("/plain/a").exchange().expectStatus().isEqualTo(503).expectBody(String.class).isEqualTo("503 Service Unavailable");
	}
}
