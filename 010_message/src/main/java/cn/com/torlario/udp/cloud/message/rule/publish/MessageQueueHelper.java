package cn.com.torlario.udp.cloud.message.rule.publish;

import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

/**
 * mq消息接口.
 */
public interface MessageQueueHelper {
    /**
     * 获取输出配置.
     *
     * @param event 事件名称.
     * @return 输出通道名称.
     */
    String resolveChannel(String event);

    /**
     * 获取消息通道.
     *
     * @param event 事件名称.
     * @return MessageChannel
     */
    MessageChannel findOutputChannelByEvent(String event);

    /**
     * 填充消息头.
     *
     * @param event          the event
     * @param messageBuilder the message builder
     */
    void fillMessageHeaders(String event, MessageBuilder<?> messageBuilder);

}
