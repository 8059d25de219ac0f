/*
 * Post-processes created channels. It names each AbstractMessageChannel and gives it the
 * application context, wraps output channels in a proxy that routes calls through
 * MessagePersistInvocationHandler, and records inputs and outputs in ChannelRegistry. Per-broker
 * channels, recognised by the VIRTUAL_CHANNEL_FLAG prefix, get no persistence proxy, so only
 * logical outputs are wrapped. Inputs are registered without wrapping.
 */
package cn.com.torlario.udp.cloud.message.channel;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.persistent.MessagePersistInvocationHandler;
import cn.com.torlario.udp.cloud.message.persistent.MessageStore;
import cn.com.torlario.udp.cloud.message.util.ProxyUtils;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.integration.channel.AbstractMessageChannel;
import org.springframework.lang.NonNull;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.util.Assert;

/**
 * channel创建后处理，1.增加name属性;2.output持久化增强;3. Channel 注册
 */
public class YuChannelBeanPostProcessor implements ChannelBeanPostProcessor, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(YuChannelBeanPostProcessor.class);
    private ApplicationContext context;
    /**
     * Fetched from the context on each init call, so it is set before any output proxy is built.
     */
    private MessageStore messageStore;

    private void init(String name, Object channel) {
        // Fails if a channel arrives before setApplicationContext has run.
        Assert.notNull(context, "ApplicationContext Not Init.");
        this.messageStore = context.getBean(MessageStore.class);
        // Only AbstractMessageChannel instances get a component name and context. Other channel
        // types pass through unchanged.
        if (channel instanceof AbstractMessageChannel) {
            AbstractMessageChannel messageChannel = (AbstractMessageChannel) channel;
            // 设置 beanName
            messageChannel.setComponentName(name);
            // 设置上下文
            messageChannel.setApplicationContext(context);
        }
    }

    /**
     * 初始化input channel并注册
     *
     * @param name  channel name
     * @param input auto create input channel
     */
    @Override
    public Object postProcessInputAfterCreate(String name, Object input) {
        init(name, input);
        Object proxy = proxyInputChannel(name, input);
        // Registered only when the result is a SubscribableChannel. Other inputs are returned but
        // not recorded.
        if (proxy instanceof SubscribableChannel) {
            ChannelRegistry.registerInput(name, (SubscribableChannel) proxy);
        }
        return proxy;
    }

    private Object proxyInputChannel(String name, Object input) {
        log.debug("Proxy input Channel ：{} with Subscribe", name);
        // Returns the input unchanged, so the registered input is the instance the factory
        // created.
        return input;
    }

    /**
     * 初始化output channel,增加持久化代理并注册
     *
     * @param name   channel name
     * @param output auto create output channel.
     */
    @Override
    public Object postProcessOutputAfterCreate(String name, Object output) {
        init(name, output);
        Object proxy = proxyOutputChannel(output, name);
        // The registry holds the proxy, so lookups through ChannelRegistry.output reach the
        // persistence handler for logical outputs.
        if (proxy instanceof MessageChannel) {
            ChannelRegistry.registerOutput(name, (MessageChannel) proxy);
        }
        return proxy;
    }

    private Object proxyOutputChannel(Object target, String beanName) {
        // 以 virtual 开头的 broker channel 不做持久化代理
        if (target instanceof MessageChannel && !beanName.startsWith(MessageConstants.VIRTUAL_CHANNEL_FLAG)) {
            log.debug("Proxy output Channel：{} with ChannelProxy", beanName);
            MessagePersistInvocationHandler handler = proxy((MessageChannel) target, beanName);
            // Each intercepted call is forwarded to the handler's invoke with the target object,
            // the method and the arguments.
            return ProxyUtils.proxyMessageChannel(target, (MethodInterceptor) invocation -> handler.invoke(
                    invocation.getThis(), invocation.getMethod(), invocation.getArguments()));
        }
        return target;
    }

    private MessagePersistInvocationHandler proxy(MessageChannel channel, String channelName) {
        // A new handler is created per output channel, bound to that channel, its name and the
        // shared MessageStore.
        return new MessagePersistInvocationHandler(channel, channelName, messageStore);
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) {
        // Must be set before the first channel is processed, because init asserts the context and
        // looks up MessageStore through it.
        this.context = applicationContext;
    }
}
