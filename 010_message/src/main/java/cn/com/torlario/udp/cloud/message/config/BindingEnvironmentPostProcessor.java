package cn.com.torlario.udp.cloud.message.config;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.yusp.commons.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

/**
 * Adds default message binding properties to the environment unless they are already configured.
 */
public class BindingEnvironmentPostProcessor implements EnvironmentPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(BindingEnvironmentPostProcessor.class);

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        Map<String, Object> messageMapping;
        MapPropertySource propertySource;
        // An existing "YuMessagePropertySources" source is reused, so keys go into its map and no
        // second source is registered. The cast requires it to be a MapPropertySource with a
        // mutable map.
        boolean exists = environment.getPropertySources().contains("YuMessagePropertySources");
        if (exists) {
            propertySource = (MapPropertySource) environment.getPropertySources().get("YuMessagePropertySources");
            Objects.requireNonNull(propertySource, "propertySource is null");
            messageMapping = (Map<String, Object>) propertySource.getSource();
        } else {
            messageMapping = new HashMap<>();
            propertySource = new MapPropertySource("YuMessagePropertySources", messageMapping);
        }

        /**
         * 设置default-group=应用名
         */
        String appName = environment.getProperty("spring.application.name");
        // Set only when the application name is non-empty and no property source already defines a
        // default group.
        if (StringUtils.nonEmpty(appName) && !environment.containsProperty("spring.cloud.stream.default.group")) {
            messageMapping.put("spring.cloud.stream.default.group", appName);
        }
        /**
         * rabbitmq配置项
         */
        putIfAbsent(environment, messageMapping, "spring.cloud.stream.default.producer.error-channel-enabled", true);
        // "confirmChannel" matches the bean name registered in MessageAutoConfiguration, which
        // records send status.
        putIfAbsent(environment, messageMapping, "spring.cloud.stream.rabbit.default.producer.confirm-ack-channel",
                "confirmChannel");
        /**
         * RabbitMQ手工ACK模式
         */
        putIfAbsent(environment, messageMapping, "spring.cloud.stream.rabbit.default.consumer.acknowledge-mode", AcknowledgeMode.MANUAL);
        /**
         * 指定默认使用MQ进行消息传递
         */
        putIfAbsent(environment, messageMapping, "spring.cloud.stream.default-binder", "rabbit-broker");
        /**
         * Dlq default config
         */
        configureDlqQueue(environment, messageMapping);

        //将消息监控相关通道加入监控
        putIfAbsent(environment, messageMapping, "spring.sleuth.integration.patterns",MessageConstants.MSG_TRACE_CHANNELS);

        // addLast gives these defaults the lowest precedence. A source that was already present is
        // registered already, so filling its map is enough.
        if (!exists) {
            log.debug("Add Custom global message properties:{}", messageMapping);
            environment.getPropertySources().addLast(propertySource);
        }
    }

    /**
     * Dead-letter defaults. Failed messages are routed to the "udp-errors" exchange and the
     * "udp-errors.dlq" queue, and each key is set only when not configured.
     */
    void configureDlqQueue(Environment environment, Map<String, Object> properties) {
        putIfAbsent(environment, properties, "spring.cloud.stream.rabbit.default.consumer.auto-bind-dlq", true);
        putIfAbsent(environment, properties, "spring.cloud.stream.rabbit.default.consumer.dlq-dead-letter-exchange",
                "udp-errors");
        putIfAbsent(environment, properties, "spring.cloud.stream.rabbit.default.consumer.dead-letter-exchange",
                "udp-errors");
        putIfAbsent(environment, properties, "spring.cloud.stream.rabbit.default.consumer.dead-letter-queue-name",
                "udp-errors.dlq");
        putIfAbsent(environment, properties, "spring.cloud.stream.rabbit.default.consumer.republish_to_dlq", true);
    }

    /**
     * containsProperty checks every registered source, including this one if it already exists. A
     * key defined anywhere is therefore never overwritten.
     */
    void putIfAbsent(Environment environment, Map<String, Object> properties, String key, Object value) {

        if (!environment.containsProperty(key)) {
            log.debug("Set environment [{}={}}].", key, value);
            properties.put(key, value);
        }
    }
}
