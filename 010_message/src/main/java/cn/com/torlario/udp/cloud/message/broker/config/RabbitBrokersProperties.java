/*
 * Holds the multi-broker settings bound from configuration. Each entry in the brokers map is one
 * named RabbitMQ broker, and its key set becomes the list of broker names that the channel helper
 * routes across.
 */
package cn.com.torlario.udp.cloud.message.broker.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * RabbitBroker配置类
 */
@ConfigurationProperties(prefix = RabbitBrokersProperties.MESSAGE_RABBITMQ_PREFIX)
public class RabbitBrokersProperties {
    public static final String MESSAGE_RABBITMQ_PREFIX = "udp.message.rabbitmq";

    /**
     * 多数据源按照名称配置,至少1个
     */
    private Map<String, RabbitBrokerProperties> brokers = new HashMap<>();

    public Map<String, RabbitBrokerProperties> getBrokers() {
        return brokers;
    }

    public void setBrokers(Map<String, RabbitBrokerProperties> brokers) {
        this.brokers = brokers;
    }
}
