/*
 * Registers two Spring beans for pushing asynchronous results back to clients: a partition
 * selector and a response helper. The helper is a lambda over the StreamBridge injected by Spring.
 * Each call wraps the response body in a message, puts the async request ID in the scst_routingKey
 * header, and sends it to the channel named by UcgAsynResponseBinding.NAME. It returns whether the
 * bridge accepted the message.
 */
package cn.com.torlario.udp.cloud.ext.gateway.configuration;

import cn.com.torlario.udp.cloud.ext.gateway.UcgAsynResponseBinding;
import cn.com.torlario.udp.cloud.ext.gateway.UcgAsynResponseHelper;
import cn.com.torlario.udp.cloud.ext.gateway.UcgPartitionSelector;

import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/**
 * 消息向异步请求客户端转发的自动配置
 */
@Configuration
public class UcgAsynResponseConfiguration {
    /**
     * 请求头中用于异步化的唯一请求消息 ID 字段
     */
    public static final String DEFAULT_ASYNC_TID_KEY = "asyncTid";

    /**
     * 异步化请求的路由键
     */
    public static final String ROUTING_KEY = "scst_routingKey";

    /**
     * 对应自定义的分区选择器
     *
     * @return 分区选择器
     */
    @Bean
    public UcgPartitionSelector ucgPartitionSelector() {
        // The selector has no fields, so one shared instance can serve every partition lookup.
        return new UcgPartitionSelector();
    }

    /**
     * 向消息发送机制注册异步响应的消息通道和转发工具
     *
     * @param bridge spring cloud stream 的消息发送工具
     * @return 异步调用结果的响应工具
     */
    @Bean
    public UcgAsynResponseHelper ucgAsynResponseHelper(final StreamBridge bridge) {
        return (asyncTid, responseBody) -> {
            // 根据异步返回结果内容创建待发送的消息对象，在消息对象中携带上作为路由键的请求消息 ID
            final Message<String> message = MessageBuilder.withPayload(responseBody)
                    .setHeader(ROUTING_KEY, asyncTid).build();
            // 发送到异步响应的消息交换通道
            return bridge.send(UcgAsynResponseBinding.NAME, message);
        };
    }
}
