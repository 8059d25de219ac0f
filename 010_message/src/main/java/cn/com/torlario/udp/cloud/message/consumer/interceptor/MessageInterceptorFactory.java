package cn.com.torlario.udp.cloud.message.consumer.interceptor;

import cn.com.torlario.udp.cloud.message.consumer.MessageEventConfig;

/**
 * <pre>
 * @description 消息拦截器工厂
 * </pre>
 */
public interface MessageInterceptorFactory {

    /**
     * 根据事件配置创建拦截器
     */
    MessageEventInterceptor create(MessageEventConfig messageEventConfig);
}
