package cn.com.torlario.udp.stubs.nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Nacos config server, which can't be had here; written from what nacos-client 1.4.1 sends.
 * Keeps configs in memory and serves:
 * <ul>
 * <li>GET /nacos/v1/cs/configs?dataId=&amp;group=&amp;tenant= : the content, 404 when none;</li>
 * <li>POST /nacos/v1/cs/configs (form dataId, group, content, tenant): publishes the content;</li>
 * <li>POST /nacos/v1/cs/configs/listener (form Listening-Configs): the client's long polling; answers the keys whose
 * md5 differs from the client's, waiting up to the Long-Pulling-Timeout header for a publish when none does.</li>
 * </ul>
 * Start with {@code java -jar nacos-stub.jar [port]} (default 8848) or {@link #start(int)} in-process (0 = free port).
 */
public final class NacosConfigServerStub {

	private static final String WORD = "\u0002";

	private static final String LINE = "\u0001";

	private final Map<String, String> configs = new ConcurrentHashMap<>();

	private final Object published = new Object();

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private NacosConfigServerStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/nacos/v1/cs/configs", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public static NacosConfigServerStub start(int port) throws IOException {
		return new NacosConfigServerStub(port);
	}

	public static void main(String[] args) throws IOException {
		NacosConfigServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
		System.out.println("Nacos config server stub listening on port " + stub.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = params(exchange);
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (path.endsWith("/listener") && "POST".equals(method)) {
				String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
				boolean noHangup = "true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
				String changed = waitChanged(params.get("Listening-Configs"), noHangup || timeout == null ? 0 : Long.parseLong(timeout));
				send(exchange, 200, URLEncoder.encode(changed, "UTF-8"));
			}
			else if ("GET".equals(method)) {
				String content = configs.get(key(params.get("dataId"), params.get("group"), params.get("tenant")));
				send(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
			}
			else if ("POST".equals(method)) {
				if (params.get("dataId") == null || params.get("content") == null) {
					send(exchange, 400, "dataId and content are required");
					return;
				}
				configs.put(key(params.get("dataId"), params.get("group"), params.get("tenant")), params.get("content"));
				synchronized (published) {
					published.notifyAll();
				}
				send(exchange, 200, "true");
			}
			else {
				send(exchange, 405, "");
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		finally {
			exchange.close();
		}
	}

	/** Lines of dataId^2group^2md5[^2tenant]^1; answers dataId^2group[^2tenant]^1 of those changed. */
	private String waitChanged(String listening, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		synchronized (published) {
			while (true) {
				StringBuilder changed = new StringBuilder();
				for (String line : (listening == null ? "" : listening).split(LINE)) {
					String[] f = line.split(WORD, -1);
					if (f.length < 3) {
						continue;
					}
					String tenant = f.length > 3 ? f[3] : null;
					if (!md5(configs.get(key(f[0], f[1], tenant))).equals(f[2])) {
						changed.append(f[0]).append(WORD).append(f[1]);
						changed.append(tenant == null ? "" : WORD + tenant).append(LINE);
					}
				}
				long left = deadline - System.currentTimeMillis();
				if (changed.length() > 0 || left <= 0) {
					return changed.toString();
				}
				published.wait(left);
			}
		}
	}

	private static String key(String dataId, String group, String tenant) {
		return dataId + WORD + (group == null || group.isEmpty() ? "DEFAULT_GROUP" : group) + WORD + (tenant == null ? "" : tenant);
	}

	/** As the client computes it: "" for no content, else the lower-case hex MD5 of the UTF-8 bytes. */
	private static String md5(String content) {
		if (content == null) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Query string and form body parameters. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			body.write(buf, 0, n);
		}
		parse(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
		return params;
	}

	private static void parse(String form, Map<String, String> params) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
