package cn.com.torlario.udp.cloud.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.torlario.udp.cloud.commons.util.UcCryptoUtils;

import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.MeterRegistry;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Mono;

/**
 * One gateway with OpenAPI clients, JWT tokens, error cases, request log, metrics, the ucg
 * actuator endpoint, and IP limit and instance down switched on through a config refresh.
 */
@ExtendWith(OutputCaptureExtension.class)
class UcgGatewayTest {

	private static final String OA = "udp.cloud.gateway.open-api.";

	private static final String IP = "udp.cloud.gateway.ip-limit.";

	private static final Map<String, Object> props = new HashMap<>();

	private static HttpServer upstream;

	private static ConfigurableApplicationContext ctx;

	private static WebTestClient client;

	static class BoomConfig {
		@Bean
		GlobalFilter boom() {
			return (exchange, chain) -> exchange.getRequest().getPath().value().startsWith("/plain/boom")
					? Mono.error(new IllegalStateException("boom")) : chain.filter(exchange);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		upstream = GatewayTestSupport.upstream();
		String up = "http://127.0.0.1:" + upstream.getAddress().getPort();
		route(props, 0, "svc", up, "/api/**");
		route(props, 1, "plain", up, "/plain/**");
		route(props, 2, "down", "http://127.0.0.1:" + GatewayTestSupport.freePort(), "/down/**");
		props.put(OA + "ignore-paths", "/plain/**,/down/**");
		props.put(OA + "paths[0]", "{\"id\":\"open1\",\"prefix\":\"api\",\"uri\":\"/open\",\"method\":\"GET\",\"open\":true}");
		props.put(OA + "paths[1]", "{\"id\":\"users\",\"prefix\":\"api\",\"uri\":\"/users/{id}\",\"method\":\"GET\",\"defaultHeaders\":\"X-Default=d1\"}");
		props.put(OA + "paths[2]", "{\"id\":\"closed\",\"prefix\":\"api\",\"uri\":\"/closed\",\"method\":\"GET\"}");
		props.put(OA + "clients-string", "[{\"clientId\":\"s1\",\"clientSecret\":\"p1\",\"authType\":\"simple\",\"pathIds\":[\"users\"]},"
				+ "{\"clientId\":\"j1\",\"clientSecret\":\"jsecret\",\"authType\":\"jwt\",\"pathIds\":[\"users\"]}]");
		props.put(OA + "clients[0]", "{\"clientId\":\"h1\",\"clientSecret\":\"hp\",\"authType\":\"http\",\"pathIds\":[\"users\"]}");
		props.put(OA + "http-auth-url", up + "/auth");
		props.put(OA + "http-auth-timeout", "10000");
		ctx = GatewayTestSupport.gateway(props, BoomConfig.class);
		client = GatewayTestSupport.client(ctx);
	}

	static void route(Map<String, Object> p, int i, String id, String uri, String path) {
		String r = "spring.cloud.gateway.routes[" + i + "].";
		p.put(r + "id", id);
		p.put(r + "uri", uri);
		p.put(r + "predicates[0]", "Path=" + path);
	}

	@AfterAll
	static void stop() {
		ctx.close();
		upstream.stop(0);
	}

	private String get(String path, int status, String... headers) {
		return GatewayTestSupport.send(client, HttpMethod.GET, path, null, status, headers);
	}

	@Test
	void openApiAuth() {
		assertThat(get("/api/open", 200)).startsWith("up\n/api/open");
		assertThat(get("/api/nope", 401)).isEqualTo("401 Unauthorized");
		get("/api/closed", 401);
		get("/api/users/7", 401, "X-Udp-Client-Id", "s1", "X-Udp-Client-Secret", "bad");
		String body = get("/api/users/7", 200, "X-Udp-Client-Id", "s1", "X-Udp-Client-Secret", "p1");
		assertThat(body).contains("x-default=d1").doesNotContain("x-udp-client-secret");
		// http client: the auth endpoint's answer comes back hex-encoded in Session-Context
		get("/api/users/7", 401, "X-Udp-Client-Id", "h1", "X-Udp-Client-Secret", "hp", "Authorization", "bad");
		body = get("/api/users/7", 200, "X-Udp-Client-Id", "h1", "X-Udp-Client-Secret", "hp", "Authorization", "good");
		String hex = UcCryptoUtils.toHexString("{\"userId\":\"u1\"}".getBytes(StandardCharsets.UTF_8));
		assertThat(body).contains("session-context=" + hex).contains("baggage-session-context=");
	}

	@Test
	void jwtTokens() {
		Map<?, ?> wrong = token("/generate", "{\"clientId\":\"j1\",\"clientSecret\":\"x\"}");
		assertThat(wrong.get("code")).isEqualTo(-3);
		Map<?, ?> generated = token("/generate", "{\"clientId\":\"j1\",\"clientSecret\":\"jsecret\"}");
		assertThat(generated.get("code")).isEqualTo(0);
		assertThat(generated.get("timeout")).isEqualTo(3600000);
		assertThat(((Number) generated.get("exp")).longValue()).isGreaterThan(System.currentTimeMillis());
		String token = (String) generated.get("token");
		Map<?, ?> refreshed = token("/refresh", "{\"token\":\"" + token + "\"}");
		assertThat(refreshed.get("code")).isEqualTo(0);
		assertThat(token("/refresh", "{\"token\":\"abc\"}").get("code")).isEqualTo(-1);
		get("/api/users/1", 200, "X-Udp-Client-Id", "j1", "Authorization", "Bearer " + refreshed.get("token"));
		get("/api/users/1", 401, "X-Udp-Client-Id", "j1", "Authorization", "Bearer " + token + "x");
	}

	private Map<?, ?> token(String path, String json) {
		return client.post().uri("/api/auth/token" + path).contentType(MediaType.APPLICATION_JSON).bodyValue(json)
				.exchange().expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody();
	}

	@Test
	void errorHandler() {
		assertThat(get("/down/x", 502)).isEqualTo("502 Bad Gateway");
		assertThat(get("/plain/boom", 500)).isEqualTo("500 Internal Server Error");
	}

	@Test
	void requestLogAndMetrics(CapturedOutput output) throws InterruptedException {
		get("/plain/logged", 200);
		MeterRegistry registry = ctx.getBean(MeterRegistry.class);
		// both are written when the exchange completes, just after the client has the answer
		for (int i = 0; i < 50 && (registry.find("spring.cloud.gateway.requests").tag("uri", "/plain/logged").timer() == null
				|| !output.getOut().contains("Request proxy: GET /plain/logged [200]")); i++) {
			Thread.sleep(100);
		}
		assertThat(registry.find("spring.cloud.gateway.requests").tag("uri", "/plain/logged").timer()).isNotNull();
		assertThat(output.getOut()).contains("Request proxy: GET /plain/logged [200]");
		// the uri tag takes at most 100 values (management.metrics.web.server.max-uri-tags)
		for (int i = 0; i < 100; i++) {
			get("/plain/many/" + i, 200);
		}
		assertThat(registry.find("spring.cloud.gateway.requests").timers().stream().map(timer -> timer.getId().getTag("uri")).distinct())
				.hasSizeLessThanOrEqualTo(100);
	}

	@Test
	void actuatorEndpoint() {
		Map<String, Object> all = client.get().uri("/actuator/ucg/").exchange().expectStatus().isOk()
				.expectBody(new ParameterizedTypeReference<Map<String, Object>>() {
				}).returnResult().getResponseBody();
		assertThat(all).containsEntry("openApi", true).containsEntry("ipLimit", true).containsEntry("uaaAuth", false);
		String openApi = client.get().uri("/actuator/ucg/openApi").exchange().expectStatus().isOk()
				.expectBody(String.class).returnResult().getResponseBody();
		assertThat(openApi).contains("\"clientSecret\":\"***\"").doesNotContain("jsecret").contains("/users/{id}");
		client.get().uri("/actuator/ucg/uaaAuth").exchange().expectStatus().isNotFound();
	}

	private static void refresh(String... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			props.put(kv[i], kv[i + 1]);
		}
		ctx.getBean(ContextRefresher.class).refresh();
	}

	@Test
	void ipLimit() {
		try {
			get("/plain/a", 200);
			refresh(IP + "black-ips", "127.0.0.1");
			assertThat(get("/plain/a", 403)).isEqualTo("403 Forbidden");
			refresh(IP + "black-ips", "", IP + "white-ips", "10.0.0.1-10.0.0.9");
			get("/plain/a", 403);
			get("/plain/a", 403, "X-Forwarded-For", "10.0.0.5");
			refresh(IP + "with-proxy", "true");
			get("/plain/a", 200, "X-Forwarded-For", "10.0.0.5");
			get("/plain/a", 403, "X-Forwarded-For", "10.0.1.5");
		} finally {
			refresh(IP + "black-ips", "", IP + "white-ips", "", IP + "with-proxy", "false");
		}
	}

	@Test
	void instanceDown() {
		Map<?, ?> state = client.get().uri("/actuator/ucg/instanceDown").exchange().expectStatus().isOk()
				.expectBody(Map.class).returnResult().getResponseBody();
		assertThat(state.get("isDown")).isEqualTo(false);
		get("/plain/a", 200);
		try {
			refresh("udp.cloud.gateway.instance-down.ids", "other:1," + state.get("instanceId"));
			assertThat(get("/plain/a", 503)).isEqualTo("503 Service Unavailable");
		} finally {
			refresh("udp.cloud.gateway.instance-down.ids", "");
		}
	}
}
