/*
 * Builds a CommonMessageEventProcess for a bean method. The method factory wraps the bean and
 * method into an invocable handler, and every process created here shares this factory's single
 * dispatcher.
 */
package cn.com.torlario.udp.cloud.message.consumer.processor;

import cn.com.torlario.udp.cloud.message.consumer.MessageEventConfig;
import cn.com.torlario.udp.cloud.message.consumer.TransactionMessageEventDispatcher;

import java.lang.reflect.Method;

import org.springframework.messaging.handler.annotation.support.MessageHandlerMethodFactory;

public class CommonMessageEventProcessFactory implements MessageEventProcessFactory {
    private final MessageHandlerMethodFactory messageHandlerMethodFactory;
    private final TransactionMessageEventDispatcher transactionMessageEventDispatcher;

    public CommonMessageEventProcessFactory(MessageHandlerMethodFactory messageHandlerMethodFactory, TransactionMessageEventDispatcher transactionMessageEventDispatcher) {
        this.messageHandlerMethodFactory = messageHandlerMethodFactory;
        this.transactionMessageEventDispatcher = transactionMessageEventDispatcher;
    }

    /**
     * The eventConfig argument is not read, so different configs for the same bean method give
     * equivalent processes. A new instance is created on every call.
     */
    @Override
    public MessageEventProcess create(Object bean, Method method, MessageEventConfig eventConfig) {
        return new CommonMessageEventProcess(messageHandlerMethodFactory.createInvocableHandlerMethod(bean, method), transactionMessageEventDispatcher);
    }
}
