/*
 * Registers the request logging filter, which is on unless udp.cloud.gateway.request-log.enabled
 * is set to false. The filter takes no constructor arguments, so this class only binds
 * UcgRequestLogConfig as a properties bean and passes it to nothing.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.config.UcgRequestLogConfig;
import cn.com.torlario.udp.cloud.gateway.filter.UcgRequestLogFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 指定路径请求采用log日志记录
 *
 */
@AutoConfigureAfter(UcgAutoConfiguration.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.request-log.enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcgRequestLogConfig.class)
public class UcgRequestLogConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 日志记录过滤器
     * @return
     */
    @Bean
    public UcgRequestLogFilter ucgRequestLogFilter() {
        // The log line is written only when the filter bean is actually created, which gives a
        // quick check that the property did not switch logging off.
        logger.info("[udp-cloud-gateway]: register UcgRequestLogFilter");
        return new UcgRequestLogFilter();
    }
}
