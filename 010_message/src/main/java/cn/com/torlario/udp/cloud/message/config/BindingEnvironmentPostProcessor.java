/*
 * Runs before the context starts and writes default message, RabbitMQ and dead-letter settings
 * into one named MapPropertySource. Every default goes through putIfAbsent, which skips a key
 * already resolvable anywhere in the environment, so user configuration always overrides these
 * values. If the named source already exists its backing map is edited in place; otherwise a new
 * source is built and appended at the end.
 */
package cn.com.torlario.udp.cloud.message.config;

import cn.com.torlario.udp.cloud.message.constant.Constants;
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
        // A source with this name may already be registered, for example by an earlier run of this
        // processor.
        boolean exists = environment.getPropertySources().contains(MessageConstants.YU_MESSAGE_PROPERTY_SOURCES);
        if (exists) {
            propertySource = (MapPropertySource) environment.getPropertySources().get(MessageConstants.YU_MESSAGE_PROPERTY_SOURCES);
            Objects.requireNonNull(propertySource, "propertySource is null");
            // Writing into the existing source's own map updates the environment directly, so no
            // re-registration is needed; the cast assumes the source is a MapPropertySource.
            messageMapping = (Map<String, Object>) propertySource.getSource();
        } else {
            messageMapping = new HashMap<>();
            // The new map is shared with the source, so every put below lands in it.
            propertySource = new MapPropertySource(MessageConstants.YU_MESSAGE_PROPERTY_SOURCES, messageMapping);
        }

        /**
         * 设置default-group=应用名
         */
        String appName = environment.getProperty(Constants.APP_NAME_ENV_KEY);
        // The group default is set only when the application name is non-empty and no group is
        // configured, e.g. an application named orders gets orders as the global group.
        if (StringUtils.nonEmpty(appName) && !environment.containsProperty(MessageConstants.MESSAGE_GLOBAL_GROUP)) {
            messageMapping.put(MessageConstants.MESSAGE_GLOBAL_GROUP, appName);
        }
        /**
         * rabbitmq配置项
         */
        putIfAbsent(environment, messageMapping, MessageConstants.MESSAGE_GLOBAL_PRODUCER_ERROR_ENABLED, true);
        // The confirm default names the same bean that MessageAutoConfiguration registers as the
        // confirm channel.
        putIfAbsent(environment, messageMapping, MessageConstants.MESSAGE_GLOBAL_RABBIT_PRODUCER_CONFIRM,
                MessageConstants.CONFIRM_CHANNEL);
        /**
         * RabbitMQ手工ACK模式
         */
        putIfAbsent(environment, messageMapping, MessageConstants.MESSAGE_GLOBAL_RABBIT_CONSUMER_ACK, AcknowledgeMode.MANUAL);
        /**
         * 指定默认使用MQ进行消息传递
         */
        putIfAbsent(environment, messageMapping, MessageConstants.PROP_MESSAGE_DEFAULT_BINDER_KEY, MessageConstants.PROP_MESSAGE_DEFAULT_BINDER_VALUE);
        /**
         * Dlq default config
         */
        configureDlqQueue(environment, messageMapping);

        //将消息监控相关通道加入监控
        putIfAbsent(environment, messageMapping, MessageConstants.MSG_TRACING_CONFIG_KEY,MessageConstants.MSG_TRACE_CHANNELS);

        // Only a newly built source needs adding; addLast gives it the lowest precedence, so any
        // other source defining the same key wins.
        if (!exists) {
            log.debug("Add Custom global message properties:{}", messageMapping);
            environment.getPropertySources().addLast(propertySource);
        }
    }

    /**
     * Dead-letter defaults, each applied independently through putIfAbsent, so setting one of them
     * leaves the others defaulted.
     */
    void configureDlqQueue(Environment environment, Map<String, Object> properties) {
        putIfAbsent(environment, properties, MessageConstants.MSG_DLQ_AUTO_BIND_KEY, MessageConstants.MSG_DLQ_AUTO_BIND_VAL);
        putIfAbsent(environment, properties, MessageConstants.MSG_DLQ_DEAD_LETTER_EXCHANGE_KEY,
                MessageConstants.MSG_DLQ_DEAD_LETTER_EXCHANGE_VAL);
        putIfAbsent(environment, properties, MessageConstants.MSG_DEAD_LETTER_EXCHANGE_KEY,
                MessageConstants.MSG_DEAD_LETTER_EXCHANGE_VAL);
        putIfAbsent(environment, properties, MessageConstants.MSG_DEAD_LETTER_QUEUE_NAME_KEY,
                MessageConstants.MSG_DEAD_LETTER_QUEUE_NAME_VAL);
        putIfAbsent(environment, properties, MessageConstants.MSG_REPUBLISH_TO_DLQ_KEY, MessageConstants.MSG_REPUBLISH_TO_DLQ_VAL);
    }

    void putIfAbsent(Environment environment, Map<String, Object> properties, String key, Object value) {

        // containsProperty checks every source, including this one, so a key configured as false
        // still counts as present and keeps its value.
        if (!environment.containsProperty(key)) {
            log.debug("Set environment [{}={}}].", key, value);
            properties.put(key, value);
        }
    }
}
