/*
 * Serves as an error channel that only logs: it keeps no subscribers and writes each incoming
 * message at error level. For an ErrorMessage carrying a NackedAmqpMessageException, it also logs
 * the failed message's msgId, business sequence and nack reason. It always reports success to the
 * sender.
 */
package cn.com.torlario.udp.cloud.message.rabbit;

import cn.com.torlario.udp.cloud.message.util.MessageHeaderUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.amqp.support.NackedAmqpMessageException;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.support.ErrorMessage;

/**
 * 处理异步发送消息的回调通道
 */
public class ErrorChannel extends PublishSubscribeChannel {
    private static final Logger log = LoggerFactory.getLogger(ErrorChannel.class);

    @Override
    public boolean subscribe(MessageHandler handler) {
        // The handler is dropped yet true is returned, so callers see a successful subscription
        // while send below never dispatches to any handler.
        log.warn("不允许添加额外的处理器");
        return true;
    }

    @Override
    public boolean unsubscribe(MessageHandler handler) {
        log.warn("没有绑定任何处理器");
        return true;
    }

    @Override
    public boolean send(@NonNull Message<?> message, long timeout) {
        log.error("Handle message exception,Message:{}", message);
        if (message instanceof ErrorMessage) {
            ErrorMessage errorMessage = (ErrorMessage) message;
            Object exc = errorMessage.getPayload();
            if (exc instanceof NackedAmqpMessageException) {
                if (log.isErrorEnabled()) {
                    NackedAmqpMessageException exception = (NackedAmqpMessageException) errorMessage.getPayload();
                    // The failed message is the one the broker nacked; its headers supply the ids
                    // logged below.
                    Message<?> originMessage = exception.getFailedMessage();
                    String msgId = MessageHeaderUtils.msgId(originMessage);
                    log.error("Send Message msgId[{}],bizId[{}}] exception,cause by {}",
                            msgId, MessageHeaderUtils.bizSeq(originMessage), exception.getNackReason());
                }
            }
        }
        return true;
    }
}
