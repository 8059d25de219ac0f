/*
 * Static entry point for sending messages. Every public path ends in publish(String,
 * MessageBuilder), which checks that the event name has three dot-separated parts. It then asks
 * the shared MessageQueueHelper for that event's output channel, lets the helper fill headers, and
 * sends. The helper lives in a static field that starts null, so setMessageQueueHelper must run
 * before any publish call. The String overloads persist with delay 0, and the
 * publishWithoutPersist variants set the persist flag to false.
 */
package cn.com.torlario.udp.cloud.message;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.exception.MessageException;
import cn.com.torlario.udp.cloud.message.rule.publish.MessageQueueHelper;
import cn.com.torlario.udp.cloud.message.util.DomainHelper;
import cn.com.torlario.yusp.commons.util.StringUtils;

import javax.validation.constraints.NotEmpty;

import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

/**
 * mq消息发送者辅助类
 *
 */
public final class MqPublisher {

    private static MessageQueueHelper messageQueueHelper;

    private MqPublisher() {
    }

    public static <T> void publish(@NotEmpty String event, String bizId, T message) {
        publish(event, bizId, message, true);
    }

    public static <T> void publish(MessageEvent<T> event) {
        publish(resolveEvent(event), event.getBizId(), event.getBody(), true, event.getDelay());
    }

    public static <T> void publishWithoutPersist(@NotEmpty String event, String bizId, T message) {
        publish(event, bizId, message, false);
    }

    public static <T> void publishWithoutPersist(MessageEvent<T> event) {
        publish(resolveEvent(event), event.getBizId(), event.getBody(), false, event.getDelay());
    }

    /**
     * The producer falls back to DomainHelper.currentDomain() when it is null or empty. Consumer
     * and action are appended as they are, so producer "a", consumer "b" and action "c" give
     * "a.b.c", and a null consumer appears as the text "null".
     */
    public static <T> String resolveEvent(MessageEvent<T> event) {
        StringBuilder eventBuilder = new StringBuilder();
        String producer = event.getProducer();
        if (StringUtils.isEmpty(producer)) {
            producer = DomainHelper.currentDomain();
        }
        eventBuilder.append(producer)
            .append(".")
            .append(event.getConsumer())
            .append(".")
            .append(event.getAction());
        return eventBuilder.toString();
    }

    private static <T> void publish(String event, String bizId, T message, boolean persist) {
        publish(event, bizId, message, persist, 0);
    }

    public static <T> void publish(@NotEmpty String event, String bizId, T message, boolean persist, long delay) {
        publish(event, message(bizId, persist, message, delay));
    }

    /**
     * The event is split on a literal dot: "a.b.c" passes, while "a.b" and "a.b.c.d" are rejected.
     * Trailing empty parts are dropped, so "a.b." counts as two parts. A null event makes split
     * throw, and the catch turns that into the same "Event Malformed" MessageException.
     */
    public static <T> void publish(String event, MessageBuilder<T> builder) {
        try {
            String[] split = event.split("\\.");
            if (split.length != 3) {
                throw new MessageException("Event Malformed");
            }
        } catch (Exception e) {
            throw new MessageException("Event Malformed");
        }

        MessageChannel messageChannel = messageQueueHelper.findOutputChannelByEvent(event);
        // Headers must be filled before build(), because the built message is what gets sent.
        messageQueueHelper.fillMessageHeaders(event, builder);
        messageChannel.send(builder.build());
    }

    /**
     * Sets the business key, persist flag and delay headers under the names in MessageConstants,
     * on top of the payload.
     */
    public static <T> MessageBuilder<T> message(String bizId, boolean persist, T payload, long delay) {
        return MessageBuilder.withPayload(payload).setHeader(MessageConstants.BIZ_KEY_HEADER, bizId)
            .setHeader(MessageConstants.PERSIST_HEADER, persist)
            .setHeader(MessageConstants.DELAY_HEADER, delay);
    }

    public static void setMessageQueueHelper(MessageQueueHelper messageQueueHelper) {
        MqPublisher.messageQueueHelper = messageQueueHelper;
    }
}
