package cn.com.torlario.udp.cloud.message.persistent;

import org.springframework.messaging.Message;

/**
 * 消息存储/持久化到第三方存储
 */
public interface MessageStore {
    /**
     * 保存消息
     *
     * @param message 消息体
     * @param messageType 消息类型
     */
    void saveMessage(Message<?> message, String messageType);

    /**
     * 跟新消息状态
     *
     * @param message 消息体
     * @param messageType 消息状态
     */
    void updateStatus(Message<?> message, String messageType);

}
