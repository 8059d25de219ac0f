package cn.com.torlario.udp.cloud.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgRepeatRequestDepository;
import cn.com.torlario.udp.cloud.gateway.repeatrequest.UcgRepeatRequestRedisNonceChecker;
import cn.com.torlario.udp.cloud.gateway.uaa.UcgUaaAuthRedisChecker;
import cn.com.torlario.udp.cloud.gateway.util.UcgJwtUtils;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * UAA auth and the repeat-request guard with nonces in Redis (redis-server on 127.0.0.1:6379).
 */
class UcgGatewayRedisTest {

	private static HttpServer upstream;

	private static ConfigurableApplicationContext ctx;

	private static WebTestClient client;

	static class RedisNonces {
		@Bean
		UcgRepeatRequestRedisNonceChecker redisNonceChecker(UcgRepeatRequestDepository depository, StringRedisTemplate redis) {
			return new UcgRepeatRequestRedisNonceChecker(depository, redis);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		upstream = GatewayTestSupport.upstream();
		Map<String, Object> p = new HashMap<>();
		UcgGatewayTest.route(p, 0, "plain", "http://127.0.0.1:" + upstream.getAddress().getPort(), "/plain/**");
		p.put("udp.cloud.gateway.open-api.ignore-paths", "/plain/**");
		p.put("udp.cloud.gateway.uaa-auth.enabled", "true");
		p.put("udp.cloud.gateway.uaa-auth.ignore-paths", "/plain/open/**,/plain/rr/**");
		p.put("udp.cloud.gateway.uaa-auth.token-param-name", "access_token");
		p.put("udp.cloud.gateway.repeat-request.paths", "/plain/rr/**");
		p.put("udp.cloud.gateway.repeat-request.methods", "POST");
		p.put("udp.cloud.gateway.repeat-request.sign-key", "k");
		ctx = GatewayTestSupport.gateway(p, RedisNonces.class);
		client = GatewayTestSupport.client(ctx);
	}

	@AfterAll
	static void stop() {
		ctx.close();
		upstream.stop(0);
	}

	@Test
	void uaaAuth() throws Exception {
		String token = UcgJwtUtils.createToken("s", System.currentTimeMillis() + 60_000, Collections.singletonMap("user_id", "u1"));
		ctx.getBean(StringRedisTemplate.class).opsForValue().set("access:" + token, "1", Duration.ofMinutes(1));
		String body = client.get().uri("/plain/a").header("Authorization", "Bearer " + token).exchange()
				.expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
		String context = body.split("baggage-session-context=")[1].split("\n")[0];
		Map<?, ?> map = GatewayTestSupport.json(new String(Base64.getDecoder().decode(context), StandardCharsets.UTF_8));
		assertThat(new String(Base64.getDecoder().decode((String) map.get("UserKey")), StandardCharsets.UTF_8))
				.contains("\"user_id\":\"u1\"").containsPattern("\"exp\":\\d+");
		client.get().uri("/plain/a?access_token=" + token).exchange().expectStatus().isOk();
		client.get().uri("/plain/a").exchange().expectStatus().isUnauthorized();
		client.get().uri("/plain/a").header("Authorization", "Bearer " + token + "x").exchange().expectStatus().isUnauthorized();
		client.get().uri("/plain/open/a").exchange().expectStatus().isOk();
		client.get().uri("/actuator/ucg/uaaAuth").exchange().expectStatus().isOk()
				.expectBody().jsonPath("$.uaaAuthChecker").isEqualTo(UcgUaaAuthRedisChecker.class.getName());
	}

	@Test
	void repeatRequestNoncesInRedis() {
		String nonce = UUID.randomUUID().toString();
		String[] headers = UcgGatewayTrafficTest.signed(String.valueOf(System.currentTimeMillis()), nonce);
		GatewayTestSupport.send(client, HttpMethod.POST, "/plain/rr/a", null, 200, headers);
		GatewayTestSupport.send(client, HttpMethod.POST, "/plain/rr/a", null, 403, headers);
		assertThat(ctx.getBean(StringRedisTemplate.class).hasKey("ucg:repeat-request:nonce:" + nonce)).isTrue();
	}
}
