/*
 * Adjusts the gateway's HTTP metrics when udp.cloud.gateway.metrics.enabled is not false. It
 * registers UcgHttpTagsProvider and a Micrometer filter that bounds how many distinct uri tag
 * values meters named with the spring.cloud.gateway.requests prefix may take. UcgMetricsConfig is
 * bound, but no method here reads it.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.actuate.UcgHttpTagsProvider;
import cn.com.torlario.udp.cloud.gateway.config.UcgMetricsConfig;

import io.micrometer.core.instrument.config.MeterFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * <p>Title: UcgMetricsConfiguration</p>
 * <p>Description: 指标配置</p>
 */
@AutoConfigureAfter(UcgAutoConfiguration.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.metrics.enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcgMetricsConfig.class)
public class UcgMetricsConfiguration {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 注册http指标标签提供者
     */
    @Bean
    public UcgHttpTagsProvider ucgHttpTagsProvider() {
        logger.info("[udp-cloud-gateway]: register UcgHttpTagsProvider");
        return new UcgHttpTagsProvider();
    }

    /**
     * Caps the distinct uri tag values of the gateway timer as Spring Boot caps its own server
     * metrics (management.metrics.web.server.max-uri-tags, default 100); paths past it are not
     * recorded.
     */
    @Bean
    public MeterFilter ucgUriTagsMeterFilter(@Value("${management.metrics.web.server.max-uri-tags:100}") int maxUriTags) {
        // maximumAllowableTags lets the first maxUriTags distinct uri values through and sends
        // later ones to MeterFilter.deny(). With the default of 100, a meter with a 101st distinct
        // path is not registered, while values already seen keep recording.
        return MeterFilter.maximumAllowableTags("spring.cloud.gateway.requests", "uri", maxUriTags, MeterFilter.deny());
    }

}
