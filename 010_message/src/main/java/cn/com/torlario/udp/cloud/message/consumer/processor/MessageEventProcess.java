package cn.com.torlario.udp.cloud.message.consumer.processor;

import org.springframework.messaging.Message;

/**
 * 消息事件处理
 */
public interface MessageEventProcess {

    <T> void process(Message<T> message);
}
