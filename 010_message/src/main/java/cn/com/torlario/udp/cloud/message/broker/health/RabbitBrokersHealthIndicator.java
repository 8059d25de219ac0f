/*
 * Reports the health of every broker whose connection factory was announced through onCreate. For
 * each one it opens a short-lived connection and reports the server version under the broker's
 * name.
 */
package cn.com.torlario.udp.cloud.message.broker.health;

import cn.com.torlario.udp.cloud.message.broker.ConnectionFactoryListener;

import com.rabbitmq.client.Channel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.RabbitUtils;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;

/**
 * 多数据源监控,用于监控RabbitMQ服务运行状态
 *
 */
public class RabbitBrokersHealthIndicator extends AbstractHealthIndicator
        implements ConnectionFactoryListener {
    /**
     * Filled only by onCreate. With no entries, the check reports UP with no details.
     */
    private final Map<String, ConnectionFactory> connectionFactories = new ConcurrentHashMap<>();

    @Override
    protected void doHealthCheck(Health.Builder builder) throws Exception {
        Map<String, Map<String, Object>> serverStatus = new HashMap<>();
        connectionFactories.forEach((name, connectionFactory) -> {
            Connection connection = null;
            Channel channel = null;
            try {
                connection = connectionFactory.createConnection();
                channel = connection.createChannel(false);
                Map<String, Object> server = channel.getConnection().getServerProperties();
                // Each broker adds one detail, e.g. name b1 maps to {version=...}. A failing
                // connection throws out of the loop, and AbstractHealthIndicator then reports
                // DOWN.
                serverStatus.put(name, Collections.singletonMap("version", String.valueOf(server.get("version"))));
            } finally {
                // The finally block releases the channel and connection even when reading the
                // server properties fails.
                RabbitUtils.closeChannel(channel);
                RabbitUtils.closeConnection(connection);
            }
        });
        builder.up().withDetails(serverStatus).build();
    }

    @Override
    public void onCreate(String name, ConnectionFactory connectionFactory) {
        // putIfAbsent keeps the first factory announced for a name and ignores later ones with the
        // same name.
        connectionFactories.putIfAbsent(name, connectionFactory);
    }
}
