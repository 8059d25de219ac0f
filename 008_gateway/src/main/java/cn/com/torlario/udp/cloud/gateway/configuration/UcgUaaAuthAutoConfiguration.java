/*
 * Wires the custom UAA authentication filter, which receives UcgUaaAuthConfig and an optional
 * UcgUaaAuthChecker. The class is off unless udp.cloud.gateway.uaa-auth.enabled is set to a value
 * other than false. The imported nested configuration contributes a Redis-backed checker only when
 * RedisTemplate is on the classpath and a RedisTemplate bean exists, and ordering after
 * RedisAutoConfiguration lets that bean condition see Redis beans. An application-defined checker
 * takes precedence, and with no checker at all the filter gets null.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.config.UcgUaaAuthConfig;
import cn.com.torlario.udp.cloud.gateway.filter.UcgUaaAuthFilter;
import cn.com.torlario.udp.cloud.gateway.uaa.UcgUaaAuthChecker;
import cn.com.torlario.udp.cloud.gateway.uaa.UcgUaaAuthRedisChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 自定义Uaa认证鉴权配置
 *
 */
@AutoConfigureAfter({UcgAutoConfiguration.class, RedisAutoConfiguration.class})
@ConditionalOnProperty(name = "udp.cloud.gateway.uaa-auth.enabled", matchIfMissing = false)
@EnableConfigurationProperties(UcgUaaAuthConfig.class)
@Import(UcgUaaAuthAutoConfiguration.CheckerConfiguration.class)
public class UcgUaaAuthAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 注册Uaa认证过滤器，检查器可以不存在
     *
     * @param config
     * @return
     */
    @Bean
    public UcgUaaAuthFilter UcgUaaAuthFilter(UcgUaaAuthConfig config, @Autowired(required = false) UcgUaaAuthChecker ucgUaaAuthChecker) {
        logger.info("[udp-cloud-gateway]: register UcgUaaAuthFilter");
        return new UcgUaaAuthFilter(config, ucgUaaAuthChecker);
    }

    /**
     * 检查器配置
     * 优先判断是否有RedisTemplate存在
     * 如果有将会默认采用UcgUaaAuthRedisChecker
     * 可以自定义简单验证器，只需要实现UcgUaaAuthChecker接口即可
     */
    @ConditionalOnClass(RedisTemplate.class)
    @ConditionalOnBean(RedisTemplate.class)
    @ConditionalOnProperty(name = "udp.cloud.gateway.uaa-auth.enabled", matchIfMissing = false)
    static class CheckerConfiguration {

        private final Logger logger = LoggerFactory.getLogger(getClass());

        @Bean
        @ConditionalOnMissingBean
        public UcgUaaAuthChecker ucgUaaAuthChecker(RedisTemplate<String, String> redisTemplate) {
            logger.info("[udp-cloud-gateway]: register UcgUaaAuthRedisChecker");
            return new UcgUaaAuthRedisChecker(redisTemplate);
        }
    }

}
