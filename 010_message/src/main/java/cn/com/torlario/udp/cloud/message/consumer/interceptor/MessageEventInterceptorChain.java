/*
 * Hands a message to the next interceptor in the chain, or to the event process after the last
 * one.
 */
package cn.com.torlario.udp.cloud.message.consumer.interceptor;

import cn.com.torlario.udp.cloud.message.exception.PlatformException;

import org.springframework.messaging.Message;

/**
 * <pre>
 * @description 消息拦截器链
 * </pre>
 */
public interface MessageEventInterceptorChain {

    void doHandle(Message<?> message) throws PlatformException;
}
