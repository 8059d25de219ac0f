package cn.com.torlario.udp.cloud.gateway.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>Title: UcgRequestLogConfig</p>
 * <p>Description: 请求日志配置</p>
 */
@ConfigurationProperties("udp.cloud.gateway.request-log")
public class UcgRequestLogConfig extends UcgConfig {

}
