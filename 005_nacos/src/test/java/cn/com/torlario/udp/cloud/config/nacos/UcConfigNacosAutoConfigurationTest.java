/*
 * Runs the Nacos config auto-configuration against an in-process NacosConfigServerStub started
 * once for the class. Two UcConfigListener beans watch a.properties and b.properties. Each
 * callback appends "load|refresh dataId content" to events, so tests assert which callbacks ran,
 * in what order and with what content. publish posts content to the stub's config API.
 */
package cn.com.torlario.udp.cloud.config.nacos;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.torlario.udp.cloud.commons.config.listener.UcConfigListener;
import cn.com.torlario.udp.stubs.nacos.NacosConfigServerStub;

import com.alibaba.cloud.nacos.NacosConfigAutoConfiguration;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

// NacosConfigManager keeps one ConfigService per JVM, and listeners added while its long poll hangs join only the
// next poll (30 s): the refresh test runs first.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UcConfigNacosAutoConfigurationTest {

    /**
     * Started once before all tests on a free port; every runner reads that port for server-addr.
     */
    private static NacosConfigServerStub nacos;

    /**
     * JUnit makes a new test instance per test, so each test starts with an empty queue. A
     * blocking queue lets the refresh check wait with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Builds a fresh runner per call, registering listener beans "a" and "b" that point at the
     * stub.
     */
    private ApplicationContextRunner runner() {
        return new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(UcConfigNacosAutoConfiguration.class, NacosConfigAutoConfiguration.class))
            .withPropertyValues("spring.cloud.nacos.config.server-addr=127.0.0.1:" + nacos.getPort())
            .withBean("a", UcConfigListener.class, () -> listener("a.properties"))
            .withBean("b", UcConfigListener.class, () -> listener("b.properties"));
    }

    @BeforeAll
    static void startNacos() throws Exception {
        nacos = NacosConfigServerStub.start(0);
    }

    @AfterAll
    static void stopNacos() {
        nacos.stop();
    }

    @Test
    @Order(1)
    void loadsAtStartAndRefreshesOnPublish() throws Exception {
        // Published before the context starts, so the load sees x=1. b.properties was never
        // published, so its load receives null.
        publish("a.properties", "DEFAULT_GROUP", "x=1");
        runner().run(context -> {
            // containsExactly also pins the order: a loads before b, and each loads once.
            assertThat(events).containsExactly("load a.properties x=1", "load b.properties null");
            // Cleared so only the refresh from the next publish can arrive.
            events.clear();
            publish("a.properties", "DEFAULT_GROUP", "x=2");
            // The refresh comes on a Nacos listener thread, so the test waits up to 10 s for it.
            assertThat(events.poll(10, TimeUnit.SECONDS)).isEqualTo("refresh a.properties x=2");
        });
    }

    @Test
    void groupPropertyOverridesNacosGroup() throws Exception {
        // The content exists only in UC_GROUP, so y=1 can only load when the group property
        // overrides the Nacos group.
        publish("b.properties", "UC_GROUP", "y=1");
        runner().withPropertyValues("udp.cloud.config.nacos.group=UC_GROUP").run(context ->
            assertThat(events).contains("load b.properties y=1"));
    }

    /**
     * Records each callback with its data id and content. A null content appears as "null".
     */
    private UcConfigListener listener(String dataId) {
        return new UcConfigListener() {
            public String getDataId() {
                return dataId;
            }

            public void onLoad(String configInfo) {
                events.add("load " + dataId + " " + configInfo);
            }

            public void onRefresh(String configInfo) {
                events.add("refresh " + dataId + " " + configInfo);
            }
        };
    }

    /**
     * Only content is URL-encoded, so dataId and group must stay form-safe. The stub must answer
     * 200.
     */
    private static void publish(String dataId, String group, String content) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + nacos.getPort() + "/nacos/v1/cs/configs").openConnection();
        // Writing a body makes HttpURLConnection send a POST.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("dataId=" + dataId + "&group=" + group + "&content=" + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8"));
        }
        assertThat(conn.getResponseCode()).isEqualTo(200);
    }
}
