package cn.com.torlario.udp.cloud.strategy;

import cn.com.torlario.udp.cloud.commons.config.UcConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 灰度发布配置
 */
@ConfigurationProperties("udp.cloud.release-strategy")
public class UcReleaseStrategyProperties extends UcConfig {
}
