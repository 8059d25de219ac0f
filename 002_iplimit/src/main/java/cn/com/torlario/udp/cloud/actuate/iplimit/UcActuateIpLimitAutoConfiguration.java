package cn.com.torlario.udp.cloud.actuate.iplimit;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * @description: 执行终端中限制登录的 ip 地址
 *
 **/
@EnableConfigurationProperties(UcActuateIpLimitProperties.class)
@ConditionalOnProperty(name = "udp.cloud.actuate-ip-limit.enabled", matchIfMissing = true)
@ConditionalOnClass(Endpoint.class)
public class UcActuateIpLimitAutoConfiguration {
}
