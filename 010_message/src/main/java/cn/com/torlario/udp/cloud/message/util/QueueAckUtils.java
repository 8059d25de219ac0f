/*
 * Acknowledges or rejects RabbitMQ deliveries by hand, using the channel and delivery tag read
 * from the amqp_channel and amqp_deliveryTag headers. It also logs consumption failures wrapped
 * with the message's event and business key. ack and nack differ only in the broker call they pass
 * to internalAck.
 */
package cn.com.torlario.udp.cloud.message.util;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.exception.StoreException;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

/**
 * 队列确认工具.
 */
public class QueueAckUtils {
    private static final Logger log = LoggerFactory.getLogger(QueueAckUtils.class);

    private QueueAckUtils() {
    }

    /**
     * 正常确认.
     *
     * @param message 消息.
     */
    public static void ack(Message<?> message) {
        internalAck(message, (deliveryTag, channel) -> {
            try {
                // multiple=false acknowledges only this delivery tag, not every earlier
                // unacknowledged one on the channel.
                channel.basicAck(deliveryTag, false);
            } catch (IOException e) {
                // Failures are logged, not rethrown, so the caller cannot tell a failed
                // acknowledgement from a successful one.
                log.error(String.format("channel: %s ack message error: %s", channel, message), e);
            }
        });
    }

    /**
     * 手工异常确认.
     *
     * @param message 消息.
     * @param requeue 是否重新入队.
     */
    public static void nack(Message<?> message, boolean requeue) {
        internalAck(message, (deliveryTag, channel) -> {
            try {
                // requeue true returns the message to the queue for redelivery; false lets the
                // broker drop it, or route it to a dead-letter exchange if one is configured.
                channel.basicReject(deliveryTag, requeue);
                log.info("reject message requeue:{}.", requeue);
            } catch (IOException e) {
                log.error(String.format("channel: %s ack message error: %s", channel, message), e);
            }
        });
    }

    /**
     * 内部确认.
     *
     * @param message  消息.
     * @param consumer 消费者.
     */
    private static void internalAck(Message<?> message, BiConsumer<Long, Channel> consumer) {
        MessageHeaders headers = message.getHeaders();
        Channel channel = headers.get("amqp_channel", Channel.class);
        Long deliveryTag = headers.get("amqp_deliveryTag", Long.class);
        // Without both headers, for example on a message built locally, nothing is sent to the
        // broker and only an info line is logged.
        if (channel != null && deliveryTag != null) {
            consumer.accept(deliveryTag, channel);
        } else {
            log.info("Not Exists ack channel, do not manual nack.");
        }
    }

    /**
     * 接收失败.
     *
     * @param e       异常.
     * @param message 消息.
     */
    public static void recordBizLog(Exception e, Message<?> message) {
        log.error("消息组件消费异常.", wrapStoreException(e, message));
    }

    /**
     * A missing eventName header becomes "", so the original failure is still logged.
     */
    static StoreException wrapStoreException(Exception e, Message<?> message) {
        return new StoreException(e, MessageHeaderUtils.header(message, MessageConstants.EVENT_HEADER, String.class, ""), MessageHeaderUtils.bizSeq(message));
    }
}
