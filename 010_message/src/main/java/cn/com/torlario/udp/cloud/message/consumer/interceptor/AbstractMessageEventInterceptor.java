/*
 * Base interceptor whose default doHandle passes the message straight on to the chain; subclasses
 * override it and call super to continue after their own work.
 */
package cn.com.torlario.udp.cloud.message.consumer.interceptor;

import cn.com.torlario.udp.cloud.message.exception.PlatformException;

import org.springframework.messaging.Message;

/**
 * <pre>
 * @description 抽象消息事件拦截器：便于实现
 * 继续往下执行
 * </pre>
 */
public abstract class AbstractMessageEventInterceptor implements MessageEventInterceptor {

    /**
     * <pre>
     * @description doHandle 可被重写
     * </pre>
     */
    @Override
    public void doHandle(Message<?> message, MessageEventInterceptorChain chain) throws PlatformException {
        chain.doHandle(message);
    }
}
