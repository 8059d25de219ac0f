/*
 * Turns one bound channel into per-broker channels keyed by broker name, for RabbitBrokersBinder
 * to bind on each broker.
 */
package cn.com.torlario.udp.cloud.message.broker;

import java.util.Map;

import org.springframework.messaging.MessageChannel;

/**
 * rabbit消息队列和channel绑定辅助
 *
 */
public interface RabbitBrokersChannelHelper {

    Map<String, MessageChannel> outputBrokerChannels(MessageChannel outboundBindTarget);

    Map<String, MessageChannel> inputBrokerChannels(MessageChannel inboundTarget);
}
