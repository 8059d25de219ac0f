/*
 * Checks that the locator builds the flow data source's Nacos settings from the application's
 * Nacos properties. Server address and username come from spring.cloud.nacos.*, the namespace
 * comes from the config level, the group defaults to DEFAULT_GROUP, and an unset password stays
 * absent. When udp.cloud.sentinel.enabled=false, no source is returned.
 */
package cn.com.torlario.udp.cloud.sentinel.locator;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.PropertySource;
import org.springframework.mock.env.MockEnvironment;

class UcSentinelPropertySourceLocatorTest {

    /**
     * Prefix of the flow data source's Nacos keys.
     */
    private static final String FLOW = "spring.cloud.sentinel.datasource.flow.nacos.";

    private final UcSentinelPropertySourceLocator locator = new UcSentinelPropertySourceLocator();

    @Test
    void nacosSettingsFallBackAndSwitchOff() {
        PropertySource<?> source = locator.locate(new MockEnvironment()
                .withProperty("spring.cloud.nacos.server-addr", "127.0.0.1:8848")
                .withProperty("spring.cloud.nacos.username", "nacos")
                .withProperty("spring.cloud.nacos.config.namespace", "dev"));
        assertThat(source.getProperty(FLOW + "server-addr")).isEqualTo("127.0.0.1:8848");
        assertThat(source.getProperty(FLOW + "username")).isEqualTo("nacos");
        // Unset upstream, the password key is left out rather than set to an empty value.
        assertThat(source.containsProperty(FLOW + "password")).isFalse();
        assertThat(source.getProperty(FLOW + "group-id")).isEqualTo("DEFAULT_GROUP");
        assertThat(source.getProperty(FLOW + "namespace")).isEqualTo("dev");

        assertThat(locator.locate(new MockEnvironment().withProperty("udp.cloud.sentinel.enabled", "false"))).isNull();
    }
}
