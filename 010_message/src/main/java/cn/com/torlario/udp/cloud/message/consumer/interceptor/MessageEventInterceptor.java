/*
 * One step of an event chain: it calls chain.doHandle to let the message continue, or returns to
 * stop it.
 */
package cn.com.torlario.udp.cloud.message.consumer.interceptor;

import cn.com.torlario.udp.cloud.message.exception.PlatformException;

import org.springframework.messaging.Message;

/**
 * <pre>
 * @description 消息事件拦截器：实现消息事件拦截器链
 * </pre>
 */
public interface MessageEventInterceptor {

    void doHandle(Message<?> message, MessageEventInterceptorChain chain) throws PlatformException;

}
