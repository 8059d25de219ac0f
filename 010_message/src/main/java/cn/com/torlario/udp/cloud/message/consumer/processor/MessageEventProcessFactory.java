/*
 * Contract for turning a bean's handler method and its event config into a MessageEventProcess.
 */
package cn.com.torlario.udp.cloud.message.consumer.processor;

import cn.com.torlario.udp.cloud.message.consumer.MessageEventConfig;

import java.lang.reflect.Method;

/**
 * 消息事件处理工厂
 */
public interface MessageEventProcessFactory {

    MessageEventProcess create(Object bean, Method method, MessageEventConfig eventConfig);
}
