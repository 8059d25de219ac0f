/*
 * Implements MessageStore by logging alone: saveMessage and updateStatus write the message and its
 * type code at info level and keep nothing.
 */
package cn.com.torlario.udp.cloud.message.persistent.impl;

import cn.com.torlario.udp.cloud.message.persistent.MessageStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;

/**
 * 默认的消息实现
 */
public class DefaultMessageStore implements MessageStore {
    private final Logger log = LoggerFactory.getLogger(DefaultMessageStore.class);

    @Override
    public void saveMessage(Message<?> message, String messageType) {
        log.info("保存发送消息:{},消息类型：{}.", message, messageType);
    }

    @Override
    public void updateStatus(Message<?> message, String messageType) {
        log.info("更新消息发送状态:{}, 消息类型:{}.", message, messageType);
    }
}
