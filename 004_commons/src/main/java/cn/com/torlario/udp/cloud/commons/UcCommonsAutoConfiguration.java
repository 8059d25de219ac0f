package cn.com.torlario.udp.cloud.commons;

import org.springframework.context.annotation.Configuration;

/**
 * Description: 注册
 *
 */
@Configuration(proxyBeanMethods = false)
public class UcCommonsAutoConfiguration {

}
