/*
 * Tests the Feign starter through its auto-configuration. A runner with Jackson, message
 * converters, Feign and the Yu Feign and exception configurations enables UpstreamClient against a
 * local JDK HttpServer. That server echoes Accept-Language and appName as JSON on /echo, and on
 * /fail/{kind} answers 500 with optional exception headers. The tests cover locale headers, URL
 * override and appName, exception decoding, conditional beans, and a full servlet application for
 * the mock endpoints and MockContext.
 */
package cn.com.torlario.udp.cloud.feign;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.torlario.udp.cloud.commons.license.UcLicenseApplicationListener;
import cn.com.torlario.udp.cloud.feign.configura.FeignExceptionAutoConfiguration;
import cn.com.torlario.udp.cloud.feign.configura.YuFeignAutoConfiguration;
import cn.com.torlario.udp.cloud.feign.exception.FeignErrorDecoder;
import cn.com.torlario.udp.cloud.feign.exception.FeignInvokeException;
import cn.com.torlario.udp.cloud.feign.mock.MockContext;
import cn.com.torlario.udp.cloud.feign.mock.MockInterceptor;
import cn.com.torlario.yusp.commons.exception.BizException;
import cn.com.torlario.yusp.commons.exception.PlatformException;
import cn.com.torlario.yusp.commons.exception.web.handler.IExceptionAfterHandler;

import com.sun.net.httpserver.HttpServer;

import feign.FeignException;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * The Feign starter through its auto-configuration, against a local upstream that echoes the
 * request headers on /echo and fails on /fail/{kind}.
 */
class FeignAutoConfigurationTest {

    /**
     * Started in startUpstream before any test instance exists; upstreamUrl is set there once the
     * port is known.
     */
    private static HttpServer upstream;
    private static String upstreamUrl;

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class,
                    FeignAutoConfiguration.class, YuFeignAutoConfiguration.class, FeignExceptionAutoConfiguration.class))
            .withUserConfiguration(Clients.class)
            .withPropertyValues("spring.application.name=test-app", "upstream.url=" + upstreamUrl);

    @BeforeAll
    static void startUpstream() throws Exception {
        // Port 0 picks a free port, which is read back once the server starts.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/echo", exchange -> {
            // A header that is missing is written as the text null inside the JSON.
            String body = "{\"lang\":\"" + exchange.getRequestHeaders().getFirst("Accept-Language")
                    + "\",\"appName\":\"" + exchange.getRequestHeaders().getFirst("appName") + "\"}";
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // The class header picks which exception the client builds, and the code, error and
        // message headers fill it. Message values are percent-encoded, and both "+" and "%20" must
        // decode to spaces, as the assertions on the decoded messages show.
        upstream.createContext("/fail", exchange -> {
            // kind is the path after "/fail/", for example "biz" for /fail/biz.
            String kind = exchange.getRequestURI().getPath().substring("/fail/".length());
            String prefix = "cn.com.torlario.yusp.commons.exception";
            if ("biz".equals(kind)) {
                exchange.getResponseHeaders().add(prefix + "-class", BizException.class.getName());
                exchange.getResponseHeaders().add(prefix + "-code", "E01");
                exchange.getResponseHeaders().add(prefix + "-error", "ERR-01");
                exchange.getResponseHeaders().add(prefix + "-message", "%E4%BD%99%E9%A2%9D+%E4%B8%8D%E8%B6%B3");
            } else if ("platform".equals(kind)) {
                exchange.getResponseHeaders().add(prefix + "-class", PlatformException.class.getName());
                exchange.getResponseHeaders().add(prefix + "-message", "db%20down");
            }
            // -1 means no response body. Any kind other than biz or platform gets a bare 500 with
            // no exception headers.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        upstream.start();
        upstreamUrl = "http://127.0.0.1:" + upstream.getAddress().getPort();
    }

    @AfterAll
    static void stopUpstream() {
        upstream.stop(0);
    }

    @Test
    void acceptLanguageIsFilledFromTheLocaleUnlessPresent() {
        runner.run(context -> {
            UpstreamClient client = context.getBean(UpstreamClient.class);
            // The locale is held per thread and the Feign call runs on this thread, so the
            // interceptor sees FRANCE and sends "fr-FR". The finally block resets it so later
            // tests do not inherit it.
            LocaleContextHolder.setLocale(Locale.FRANCE);
            try {
                assertThat(client.echo()).containsEntry("lang", "fr-FR");
                // An Accept-Language already set on the request is kept over the locale.
                assertThat(client.echo("de")).containsEntry("lang", "de");
            } finally {
                LocaleContextHolder.resetLocaleContext();
            }
        });
    }

    @Test
    void feignClientPropertyRoutesTheClientAndAppNameIsFilled() {
        // upstream.url points at port 1, where nothing listens. A successful call therefore proves
        // the client was routed by feign-client.upstream, and appName comes from
        // spring.application.name.
        runner.withPropertyValues("upstream.url=http://127.0.0.1:1", "feign-client.upstream=" + upstreamUrl)
                .run(context -> assertThat(context.getBean(UpstreamClient.class).echo())
                        .containsEntry("appName", "test-app"));
    }

    @Test
    void yuspExceptionHeadersBecomeYuspExceptions() {
        runner.run(context -> {
            UpstreamClient client = context.getBean(UpstreamClient.class);
            // The code, error code and decoded message come from the matching exception headers.
            assertThatThrownBy(() -> client.fail("biz")).isInstanceOfSatisfying(BizException.class, e -> {
                assertThat(e.getCode()).isEqualTo("E01");
                assertThat(e.getErrorCode()).isEqualTo("ERR-01");
                assertThat(e.getMessage()).isEqualTo("余额 不足");
            });
            assertThatThrownBy(() -> client.fail("platform")).isInstanceOf(PlatformException.class).hasMessage("db down");
            // Without exception headers the 500 falls through to Feign's own InternalServerError.
            assertThatThrownBy(() -> client.fail("other")).isInstanceOf(FeignException.InternalServerError.class);
        });
    }

    @Test
    void optionalPartsFollowTheirConditions() {
        // By default there is no MockInterceptor, since the mock property is unset, and exactly
        // one FeignErrorDecoder.
        runner.run(context -> assertThat(context).doesNotHaveBean(MockInterceptor.class).hasSingleBean(FeignErrorDecoder.class));
        // Turning yusp.exception off removes the decoder.
        runner.withPropertyValues("yusp.exception.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(FeignErrorDecoder.class));
        // Hiding IExceptionAfterHandler from the class loader also removes the decoder, so it
        // depends on that class being present.
        runner.withClassLoader(new FilteredClassLoader(IExceptionAfterHandler.class))
                .run(context -> assertThat(context).doesNotHaveBean(FeignErrorDecoder.class));
    }

    @Test
    void mockedCallsAnswerStoredDataOnlyWithTheMockHeader() throws Exception {
        // A real servlet server is needed because the mock data is managed over HTTP.
        SpringApplication app = new SpringApplication(MockApp.class);
        app.setWebApplicationType(WebApplicationType.SERVLET);
        app.setListeners(app.getListeners().stream().filter(l -> !(l instanceof UcLicenseApplicationListener))
                .collect(Collectors.toList()));
        try (ConfigurableApplicationContext context = app.run("--server.port=0", "--udp.feign.mock.enabled=true",
                "--upstream.url=" + upstreamUrl, "--spring.application.name=mock-app")) {
            String base = "http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port");
            RestTemplate rest = new RestTemplate();
            HttpHeaders json = new HttpHeaders();
            json.setContentType(MediaType.APPLICATION_JSON);
            // One GET mock for "upstream/echo", the client name plus path. The POST answers with
            // the number of stored entries, which is 1.
            String mocks = "[{\"url\":\"upstream/echo\",\"method\":\"GET\",\"data\":{\"lang\":\"mocked\"}}]";
            assertThat(rest.postForObject(base + "/api/mocks/", new HttpEntity<>(mocks, json), Map.class)).containsEntry("data", 1);

            HttpHeaders mock = new HttpHeaders();
            // The UDP_MOCK header on the incoming request turns mocking on for the Feign call made
            // while handling /call.
            mock.set("UDP_MOCK", "true");
            assertThat(rest.exchange(base + "/call", HttpMethod.GET, new HttpEntity<>(mock), Map.class).getBody())
                    .containsEntry("lang", "mocked");
            // Without the header the real upstream answers, echoing appName from
            // spring.application.name.
            assertThat(rest.getForObject(base + "/call", Map.class)).containsEntry("appName", "mock-app");

            // Deleting by url removes the single entry, so a later delete of all finds 0 left.
            assertThat(rest.exchange(base + "/api/mocks/", HttpMethod.DELETE, new HttpEntity<>("[\"upstream/echo\"]", json), Map.class)
                    .getBody()).containsEntry("data", 1);
            assertThat(rest.exchange(base + "/api/mocks/all", HttpMethod.DELETE, null, Map.class).getBody()).containsEntry("data", 0);
            UpstreamClient client = context.getBean(UpstreamClient.class);
            ExecutorService pool = Executors.newSingleThreadExecutor();
            // Turns mocking on for this thread directly. No entry for "upstream/echo" remains, so
            // the call fails with FeignInvokeException instead of reaching upstream.
            MockContext.mock(true);
            try {
                assertThatThrownBy(client::echo).isInstanceOf(FeignInvokeException.class);
                rest.postForObject(base + "/api/mocks/", new HttpEntity<>(
                        "[{\"url\":\"upstream/items\",\"method\":\"GET\",\"data\":[{\"name\":\"a\"}]}]", json), Map.class);
                // Mock data is converted to the method's generic return type, List<Item>.
                assertThat(client.items()).extracting(item -> item.name).containsExactly("a");
                // The empty task makes the pool start its thread while mocking is on for this
                // thread.
                pool.submit(() -> { }).get();
            } finally {
                // Cleared in finally so the mock flag cannot leak into later calls on this thread.
                MockContext.clear();
            }
            // the pool thread was started during the mocked call, later calls on it are not mocked
            assertThat(pool.submit(() -> client.echo()).get()).containsEntry("appName", "mock-app");
            pool.shutdown();
        }
    }

    /**
     * The name "upstream" becomes the base of mock urls such as "upstream/echo", and the URL comes
     * from a property each test can override.
     */
    @FeignClient(name = "upstream", url = "${upstream.url}")
    public interface UpstreamClient {

        @GetMapping("/echo")
        Map<String, String> echo();

        @GetMapping("/echo")
        Map<String, String> echo(@RequestHeader("Accept-Language") String language);

        @GetMapping("/fail/{kind}")
        String fail(@PathVariable("kind") String kind);

        @GetMapping("/items")
        List<Item> items();
    }

    /**
     * A public field so Jackson can fill it without accessors.
     */
    public static class Item {
        public String name;
    }

    /**
     * User configuration for the runner that registers only UpstreamClient.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableFeignClients(clients = UpstreamClient.class)
    static class Clients {
    }

    /**
     * Full application for the mock test. Its /call forwards the incoming request to
     * UpstreamClient.echo, so request headers such as UDP_MOCK apply to that Feign call.
     */
    @EnableAutoConfiguration
    @RestController
    @Configuration(proxyBeanMethods = false)
    @EnableFeignClients(clients = UpstreamClient.class)
    static class MockApp {

        private final UpstreamClient client;

        MockApp(UpstreamClient client) {
            this.client = client;
        }

        @GetMapping("/call")
        Map<String, String> call() {
            return client.echo();
        }
    }
}
