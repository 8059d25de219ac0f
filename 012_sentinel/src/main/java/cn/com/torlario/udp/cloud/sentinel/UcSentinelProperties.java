package cn.com.torlario.udp.cloud.sentinel;

import cn.com.torlario.udp.cloud.commons.config.UcConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 继承 cn.com.torlario.udp.cloud.commons.config.UcConfig
 */
@ConfigurationProperties("udp.cloud.sentinel")
public class UcSentinelProperties extends UcConfig {
}
