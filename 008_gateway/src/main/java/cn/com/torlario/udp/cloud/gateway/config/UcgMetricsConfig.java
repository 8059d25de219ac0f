package cn.com.torlario.udp.cloud.gateway.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>Title: UcgMetricsConfig</p>
 * <p>Description: 指标配置</p>
 */
@ConfigurationProperties("udp.cloud.gateway.metrics")
public class UcgMetricsConfig extends UcgConfig {

}
