package cn.com.torlario.udp.cloud.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.torlario.udp.cloud.commons.util.UcCryptoUtils;
import cn.com.torlario.udp.cloud.gateway.handler.UcgRewriteRequestBodyHandler;
import cn.com.torlario.udp.cloud.gateway.handler.UcgRewriteResponseBodyHandler;
import cn.com.torlario.udp.cloud.gateway.util.UcgCryptoUtils;
import cn.hutool.core.util.HexUtil;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * One gateway with the traffic features: Sentinel flow and degrade, retry, release strategy with
 * 001's load balancer, repeat-request guard (in memory), body crypto, body rewrite and Swagger.
 */
@ExtendWith(OutputCaptureExtension.class)
class UcgGatewayTrafficTest {

	private static final String G = "udp.cloud.gateway.";

	private static final String SIMPLE = "spring.cloud.discovery.client.simple.instances.";

	private static final byte[] SM4_KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

	private static final UcgCryptoUtils.UcgKeyPair RSA = UcgCryptoUtils.rsaGenKey();

	private static final UcgCryptoUtils.UcgKeyPair SM2 = UcgCryptoUtils.sm2GenKey();

	private static HttpServer v1;

	private static HttpServer v2;

	private static HttpServer unavailable;

	private static ConfigurableApplicationContext ctx;

	private static WebTestClient client;

	static class Handlers {
		@Bean
		UcgRewriteRequestBodyHandler requestHandler() {
			return (exchange, body) -> {
				if (body.contains("bad")) {
					throw new IllegalArgumentException(body);
				}
				return body.toUpperCase();
			};
		}

		@Bean
		UcgRewriteResponseBodyHandler responseHandler() {
			return (exchange, body) -> "[" + body.split("\n")[1] + "]";
		}
	}

	@BeforeAll
	static void start() throws Exception {
		v1 = GatewayTestSupport.upstream("v1", 200);
		v2 = GatewayTestSupport.upstream("v2", 200);
		unavailable = GatewayTestSupport.upstream("x", 503);
		Map<String, Object> p = new HashMap<>();
		p.put("springfox.documentation.enabled", "true");
		p.put(SIMPLE + "service[0].uri", url(v1));
		p.put(SIMPLE + "service[0].metadata.[udp.version]", "v1");
		p.put(SIMPLE + "service[1].uri", url(v2));
		p.put(SIMPLE + "service[1].metadata.[udp.version]", "v2");
		p.put(SIMPLE + "flaky[0].uri", url(unavailable));
		p.put(SIMPLE + "flaky[1].uri", url(v1));
		p.put(SIMPLE + "gone[0].uri", "http://127.0.0.1:" + GatewayTestSupport.freePort());
		p.put(SIMPLE + "gone[1].uri", url(v1));
		UcgGatewayTest.route(p, 0, "svc", "lb://service", "/svc/**");
		UcgGatewayTest.route(p, 1, "retry", "lb://flaky", "/retry/**");
		UcgGatewayTest.route(p, 2, "retry2", "lb://gone", "/retry2/**");
		UcgGatewayTest.route(p, 3, "plain", url(v1), "/plain/**");
		UcgGatewayTest.route(p, 4, "down", "http://127.0.0.1:" + GatewayTestSupport.freePort(), "/down/**");
		UcgGatewayTest.route(p, 5, "fapi", url(v1), "/fapi/**");
		UcgGatewayTest.route(p, 6, "grp", url(v1), "/grp/**");
		p.put(G + "open-api.ignore-paths", "/svc/**,/retry/**,/retry2/**,/plain/**,/down/**,/grp/**");
		p.put(G + "open-api.paths[0]", "{\"id\":\"fapi\",\"prefix\":\"fapi\",\"uri\":\"/x\",\"method\":\"GET\",\"open\":true}");
		p.put(G + "flow-in.rules[0]", "{\"resource\":\"FLOW:API:fapi\",\"resourceMode\":2,\"count\":1,\"intervalSec\":600,"
				+ "\"response\":{\"status\":\"TOO_MANY_REQUESTS\",\"contentType\":\"application/json\",\"body\":\"{\\\"busy\\\":1}\"}}");
		p.put(G + "flow-in.rules[1]", "{\"resource\":\"grp\",\"resourceMode\":1,\"count\":0}");
		p.put(G + "flow-in.api-groups[0]", "{\"apiName\":\"grp\",\"predicateItems\":[{\"pattern\":\"/grp/**\",\"matchStrategy\":1}]}");
		// entries that are not JSON are skipped, the others still load
		p.put(G + "flow-in.rules[2]", "{not json");
		p.put(G + "flow-in.api-groups[1]", "{not json");
		p.put(G + "degrade-in.rules[1]", "{not json");
		p.put(G + "degrade-in.rules[0]", "{\"resource\":\"DEGRADE:ROUTE:down\",\"grade\":2,\"count\":0,\"timeWindow\":60,"
				+ "\"minRequestAmount\":1,\"statIntervalMs\":60000,\"response\":{\"status\":\"SERVICE_UNAVAILABLE\",\"body\":\"degraded\"}}");
		String retry = "\",\"retries\":2,\"statuses\":[\"SERVICE_UNAVAILABLE\"],\"methods\":[\"GET\",\"POST\"],\"retryType\":\"next\"}";
		p.put(G + "retry.rules[0]", "{\"resource\":\"RETRY:ROUTE:retry" + retry);
		p.put(G + "retry.rules[1]", "{\"resource\":\"RETRY:ROUTE:retry2" + retry);
		p.put("udp.cloud.release-strategy.enabled", "true");
		p.put(G + "release-strategy.enabled", "true");
		p.put(G + "release-strategy.content", "{\"routes\":[{\"id\":\"r1\",\"content\":\"{\\\"service\\\":\\\"v1\\\"}\"},"
				+ "{\"id\":\"r2\",\"content\":\"{\\\"service\\\":\\\"v2\\\"}\"}],"
				+ "\"blueGreenConditions\":[{\"id\":\"c1\",\"expression\":\"#H['X-Ver'] == '2'\",\"versionId\":\"r2\"}],"
				+ "\"grayConditions\":[{\"id\":\"basicCondition\",\"versionId\":{\"r1\":100}}]}");
		p.put(G + "repeat-request.paths", "/plain/rr/**");
		p.put(G + "repeat-request.methods", "POST");
		p.put(G + "repeat-request.sign-key", "k");
		p.put(G + "body-decrypt.request-paths", "/plain/dec/**");
		p.put(G + "body-decrypt.response-paths", "/plain/enc/**");
		p.put(G + "body-decrypt.rsa-private-key", Base64.getEncoder().encodeToString(RSA.getPrivateKey()));
		p.put(G + "body-decrypt.sm2-private-key", HexUtil.encodeHexStr(SM2.getPrivateKey()));
		p.put(G + "body-decrypt.sm2-plus-private-key", HexUtil.encodeHexStr(SM2.getPrivateKey()));
		p.put(G + "body-decrypt.sm4-private-key", HexUtil.encodeHexStr(SM4_KEY));
		p.put(G + "body-decrypt.sm4-public-key", HexUtil.encodeHexStr(SM4_KEY));
		p.put(G + "rewrite-request-body.enabled", "true");
		p.put(G + "rewrite-request-body.paths", "/plain/rw/**");
		p.put(G + "rewrite-response-body.enabled", "true");
		p.put(G + "rewrite-response-body.paths", "/plain/rwr/**");
		p.put(G + "swagger-ui.v2-authorization", "Basic dGVzdA==");
		ctx = GatewayTestSupport.gateway(p, Handlers.class);
		client = GatewayTestSupport.client(ctx);
	}

	private static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		ctx.close();
		v1.stop(0);
		v2.stop(0);
		unavailable.stop(0);
	}

	private String send(HttpMethod method, String path, String body, int status, String... headers) {
		return GatewayTestSupport.send(client, method, path, body, status, headers);
	}

	@Test
	void flowIn() {
		send(HttpMethod.GET, "/fapi/x", null, 200);
		client.get().uri("/fapi/x").exchange().expectStatus().isEqualTo(429)
				.expectHeader().contentType(MediaType.APPLICATION_JSON).expectBody(String.class).isEqualTo("{\"busy\":1}");
		assertThat(send(HttpMethod.GET, "/grp/x", null, 403)).isEqualTo("403 Forbidden");
		send(HttpMethod.GET, "/plain/x", null, 200);
	}

	@Test
	void degradeIn() {
		send(HttpMethod.GET, "/down/x", null, 502);
		assertThat(send(HttpMethod.GET, "/down/x", null, 503)).isEqualTo("degraded");
	}

	@Test
	void retryMovesToTheNextInstance() {
		for (int i = 0; i < 2; i++) {
			assertThat(send(HttpMethod.POST, "/retry/a", "payload", 200)).startsWith("v1\n").endsWith("body=payload");
			assertThat(send(HttpMethod.GET, "/retry2/a", null, 200)).startsWith("v1\n");
		}
	}

	@Test
	void releaseStrategy() {
		for (int i = 0; i < 3; i++) {
			assertThat(send(HttpMethod.GET, "/svc/a", null, 200, "X-Ver", "2")).startsWith("v2\n").contains("x-udp-fault-tolerant=false");
			assertThat(send(HttpMethod.GET, "/svc/a", null, 200)).startsWith("v1\n");
		}
	}

	@Test
	void repeatRequest(CapturedOutput output) {
		String ts = String.valueOf(System.currentTimeMillis());
		send(HttpMethod.POST, "/plain/rr/a", "b", 200, signed(ts, "n1"));
		send(HttpMethod.POST, "/plain/rr/a", "b", 403, signed(ts, "n1"));
		send(HttpMethod.POST, "/plain/rr/a", "b", 403, signed(String.valueOf(System.currentTimeMillis() - 600_000), "n2"));
		send(HttpMethod.POST, "/plain/rr/a", "b", 403, "X-Udp-Timestamp", ts, "X-Udp-Nonce", "n3", "X-Udp-Sign", "00");
		send(HttpMethod.POST, "/plain/rr/a", "b", 403, signed("soon", "n4"));
		assertThat(output.getOut()).contains("repeat request param check fail: X-Udp-Timestamp");
		send(HttpMethod.GET, "/plain/rr/a", null, 200);
	}

	static String[] signed(String ts, String nonce) {
		return new String[] {"X-Udp-Timestamp", ts, "X-Udp-Nonce", nonce,
				"X-Udp-Sign", UcCryptoUtils.toHexString(UcCryptoUtils.md5("k" + ts + nonce))};
	}

	@Test
	void bodyDecryptAndEncrypt() {
		byte[] plain = "hello".getBytes(StandardCharsets.UTF_8);
		String rsa = Base64.getEncoder().encodeToString(UcgCryptoUtils.rsaEncode(plain, RSA.getPublicKey()));
		assertThat(decrypted("rsa", rsa)).endsWith("body=hello");
		String sm2 = HexUtil.encodeHexStr(UcgCryptoUtils.sm2EncodeFix(UcgCryptoUtils.sm2Encode(plain, SM2.getPublicKey())));
		assertThat(decrypted("sm2", sm2)).endsWith("body=hello");
		String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "|hello";
		String sm2plus = HexUtil.encodeHexStr(UcgCryptoUtils.sm2Encode(stamped.getBytes(StandardCharsets.UTF_8), SM2.getPublicKey()));
		assertThat(decrypted("sm2plus", sm2plus)).endsWith("body=hello");
		assertThat(decrypted("sm4", HexUtil.encodeHexStr(UcgCryptoUtils.sm4Encode(plain, SM4_KEY)))).endsWith("body=hello");
		send(HttpMethod.POST, "/plain/dec/a", "zz", 403, "request-decode-type", "sm4");
		String encrypted = send(HttpMethod.GET, "/plain/enc/a", null, 200, "response-encode-type", "sm4");
		assertThat(new String(UcgCryptoUtils.sm4Decode(HexUtil.decodeHex(encrypted), SM4_KEY), StandardCharsets.UTF_8))
				.startsWith("v1\n/plain/enc/a");
	}

	private String decrypted(String type, String body) {
		return send(HttpMethod.POST, "/plain/dec/a", body, 200, "request-decode-type", type);
	}

	@Test
	void bodyRewrite() {
		assertThat(send(HttpMethod.POST, "/plain/rw/a", "abc", 200)).endsWith("body=ABC");
		send(HttpMethod.POST, "/plain/rw/a", "bad", 403);
		assertThat(send(HttpMethod.GET, "/plain/rwr/a", null, 200)).isEqualTo("[/plain/rwr/a]");
		assertThat(send(HttpMethod.POST, "/plain/x", "abc", 200)).endsWith("body=abc");
	}

	@Test
	void swagger() {
		assertThat(send(HttpMethod.GET, "/swagger-resources", null, 200))
				.contains("{\"name\":\"service\",\"url\":\"/svc/v2/api-docs\",\"swaggerVersion\":\"2.0\",\"location\":\"/svc/v2/api-docs\"}");
		assertThat(send(HttpMethod.GET, "/swagger-resources/configuration/ui", null, 200))
				.contains("\"v2Authorization\":\"Basic dGVzdA==\"").contains("\"validatorUrl\":\"/yusp-uaa/oauth/token?version=V2\"");
		assertThat(send(HttpMethod.GET, "/api/routes?serviceId=service", null, 200)).contains(url(v1)).contains(url(v2));
	}
}
