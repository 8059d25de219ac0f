/*
 * Receives send confirmations: it logs each message passed to send and, when the message's headers
 * mark it for persistence, updates its MessageStore entry with the SEND type code. It never waits
 * on the timeout and always reports success.
 */
package cn.com.torlario.udp.cloud.message.persistent;

import cn.com.torlario.udp.cloud.message.persistent.constant.MessageType;
import cn.com.torlario.udp.cloud.message.util.MessageHeaderUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/**
 * 处理发送消息的confirm
 */
public class ConfirmChannel implements MessageChannel {
    private static final Logger log = LoggerFactory.getLogger(ConfirmChannel.class);

    private final MessageStore messageStore;

    public ConfirmChannel(MessageStore messageStore) {
        this.messageStore = messageStore;
    }

    @Override
    public boolean send(@NonNull Message<?> message, long timeout) {
        log.debug("Send message success:{}.", message);
        if (MessageHeaderUtils.persist(message)) {
            String msgId = MessageHeaderUtils.msgId(message);
            log.debug("Update message status to send_success:{}.", msgId);
            messageStore.updateStatus(message, MessageType.SEND.getCode());
        }
        // Returns true even when the message is not persisted, so the confirm path never signals a
        // failure.
        return true;
    }
}
