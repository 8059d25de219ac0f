/*
 * Reads the messaging framework's headers from Spring messages and turns payloads into text.
 * Required headers (event, message id, request sequence) throw MessageException when absent, while
 * optional ones fall back to defaults. persist combines the persist flag with the event-name rule
 * in notPublishSubscribable. The manual-retry and retry-count helpers pick their header name from
 * the message type, so receive-side and send-side values sit under different headers.
 */
package cn.com.torlario.udp.cloud.message.util;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.exception.MessageException;
import cn.com.torlario.udp.cloud.message.persistent.constant.MessageType;
import cn.com.torlario.yusp.commons.util.StringUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.validation.constraints.NotEmpty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

/**
 * 消息头解析工具.
 */
public final class MessageHeaderUtils {
    private static final Logger log = LoggerFactory.getLogger(MessageHeaderUtils.class);

    private MessageHeaderUtils() {
    }

    /**
     * 序列化载荷.
     *
     * @param payload 载荷.
     * @param <T>     载荷类型.
     * @return 序列化的文本.
     */
    public static <T> String serialize(T payload) {
        try {
            // Strings pass through unchanged and byte arrays are decoded as UTF-8. Anything else
            // goes through the shared ObjectMapper, including null, which Jackson writes as
            // "null".
            if (payload instanceof String) {
                return (String) payload;
            }
            if (payload instanceof byte[]) {
                log.debug("receive message, serial by new String(byte[]).");
                return new String((byte[]) payload, StandardCharsets.UTF_8);
            }
            return ObjectMapperUtils.instance().writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            throw new MessageException("Serialize payload exception.", e);
        }
    }

    /**
     * 读取头内容.
     *
     * @param message 消息.
     * @param header  头.
     * @return 内容
     */
    public static String header(Message<?> message, @NotEmpty String header) {
        MessageHeaders headers = message.getHeaders();
        // Throws MessageException naming the header when the converted value is null.
        return Optional.ofNullable(StringUtils.utf8Str(headers.get(header)))
                .orElseThrow(() -> new MessageException("Missing [" + header + "] Message Header"));
    }

    /**
     * 读取头内容.
     *
     * @param message 消息.
     * @param header  头.
     * @return 内容
     */
    public static <T> T header(Message<?> message, @NotEmpty String header, Class<T> returnType, T defaultValue) {
        MessageHeaders headers = message.getHeaders();
        // The default covers only an absent header; MessageHeaders.get throws
        // IllegalArgumentException when a value is present but of another type.
        return Optional.ofNullable(headers.get(header, returnType)).orElse(defaultValue);
    }

    /**
     * 是否需要持久化.
     *
     * @param message 消息.
     * @return 消息是否持久化.
     */
    public static boolean persist(Message<?> message) {
        // With neither header set this returns true, because persist defaults to true and an empty
        // event counts as not publish-subscribe.
        return header(message, MessageConstants.PERSIST_HEADER, Boolean.class, true) &&
                notPublishSubscribable(header(message, MessageConstants.EVENT_HEADER, String.class, ""));
    }

    /**
     * 判断事件是否不是发布订阅(消费者为all)类型.
     *
     * @param event 事件名称.
     * @return 不是发布订阅事件时为true.
     */
    public static boolean notPublishSubscribable(String event) {
        if (StringUtils.isEmpty(event)) {
            return true;
        }
        // split drops trailing empty strings, so "a.b." gives two words and is answered false. So
        // is any name without exactly three dot-separated parts.
        String[] words = event.split("\\.");
        if (words.length != 3) {
            return false;
        }
        String consumer = words[1];
        // Only the middle part is compared, ignoring case, with PUBLISH_SUBSCRIBABLE_FLAG.
        return !MessageConstants.PUBLISH_SUBSCRIBABLE_FLAG.equalsIgnoreCase(consumer);
    }

    /**
     * 读取事件名.
     *
     * @param message 消息.
     * @return 事件名.
     */
    public static String event(Message<?> message) {
        return header(message, MessageConstants.EVENT_HEADER);
    }

    /**
     * 读取消息ID.
     *
     * @param message 消息.
     * @return 消息ID.
     */
    public static String msgId(Message<?> message) {
        return header(message, MessageConstants.MSG_ID_HEADER);
    }

    /**
     * 读取请求流水号.
     *
     * @param message 消息.
     * @return 流水号.
     */
    public static String requestSeq(Message<?> message) {
        return header(message, MessageConstants.REQUEST_SEQ_HEADER);
    }

    /**
     * 读取业务号.
     *
     * @param message 消息.
     * @return 业务号.
     */
    public static String bizSeq(Message<?> message) {
        // Unlike event, msgId and requestSeq, a missing business key yields "" instead of an
        // exception.
        return header(message, MessageConstants.BIZ_KEY_HEADER, String.class, "");
    }

    /**
     * 读取手工恢复标识.
     *
     * @param message 消息.
     * @return 标识.
     */
    public static String manual(Message<?> message, String msgType) {
        String manualHeader = manualHeader(msgType);
        return header(message, manualHeader, String.class, MessageConstants.MANUAL_RETRY_FALSE);
    }

    public static String manualHeader(String msgType) {
        // Only the RECEIVE type code selects the consumer header; any other code, or null, selects
        // the other header.
        return MessageType.RECEIVE.getCode().equals(msgType) ? MessageConstants.CONSUMER_MANUAL_HEADER : MessageConstants.MANUAL_FLAG_HEADER;
    }

    /**
     * 读取重试次数.
     *
     * @param message 消息.
     * @return 重试次数.
     */
    public static Integer retryTimes(Message<?> message, String msgType) {
        String messageHeader = retryTimesHeader(msgType);
        // A missing counter reads as 0.
        return header(message, messageHeader, Integer.class, 0);
    }

    public static String retryTimesHeader(String msgType) {
        return MessageType.RECEIVE.getCode().equals(msgType) ? MessageConstants.CONSUMER_RETRY_TIMES_HEADER : MessageConstants.RETRY_TIMES_HEADER;
    }
}
