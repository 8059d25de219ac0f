/*
 * Wraps a binding target factory so that each input or output it creates is first registered and
 * initialized as a singleton bean under its binding name. The channel is then passed through every
 * ChannelBeanPostProcessor in list order. The binding receives the instance returned by the last
 * processor, not the delegate's raw target.
 */
package cn.com.torlario.udp.cloud.message.channel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binding.AbstractBindingTargetFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 包装{@link AbstractBindingTargetFactory},将创建的Channel注册到上下文,
 * 并交由{@link ChannelBeanPostProcessor}增强Channel
 *
 * @param <T>
 */
public class BindingTargetFactoryAdapter<T> extends AbstractBindingTargetFactory<T> {
    private final static Logger log = LoggerFactory.getLogger(BindingTargetFactoryAdapter.class);
    private final AbstractBindingTargetFactory<T> delegate;
    private final List<ChannelBeanPostProcessor> channelBeanPostProcessors;
    private final ConfigurableApplicationContext applicationContext;

    public BindingTargetFactoryAdapter(Class<T> bindingTargetType,
                                       AbstractBindingTargetFactory<T> delegate,
                                       List<ChannelBeanPostProcessor> channelBeanPostProcessors,
                                       ConfigurableApplicationContext context) {
        super(bindingTargetType);
        this.delegate = delegate;
        this.channelBeanPostProcessors = channelBeanPostProcessors;
        this.applicationContext = context;
    }

    @Override
    public T createInput(String name) {
        // The delegate builds the raw channel, and this adapter adds only registration and
        // post-processing on top.
        return postProcessInput(name, delegate.createInput(name));
    }

    private T postProcessInput(String name, T target) {
        log.debug("Post processor input channel :{}.", name);
        // 处理Bean初始化问题
        T instance = instantiateChannel(name, target);
        // Each processor receives the previous one's result, so a proxy returned by one processor
        // is what the next one sees. A null or empty list leaves the instance unchanged.
        if (channelBeanPostProcessors != null && !channelBeanPostProcessors.isEmpty()) {
            for (ChannelBeanPostProcessor channelBeanPostProcessor : channelBeanPostProcessors) {
                instance = channelBeanPostProcessor.postProcessInputAfterCreate(name, instance);
            }
        }
        return instance;
    }

    private T instantiateChannel(String name, T target) {
        if (!applicationContext.containsBean(name)) {
            // The singleton is registered before the post-processors run, so the bean stored in
            // the context is the unwrapped channel even when a processor later returns a proxy. If
            // a bean with this name already exists, nothing is registered and the target is
            // returned without initializeBean.
            applicationContext.getBeanFactory().registerSingleton(name, target);
            return (T) applicationContext.getAutowireCapableBeanFactory().initializeBean(target, name);
        }
        return target;
    }

    @Override
    public T createOutput(String name) {
        return postProcessOutput(name, delegate.createOutput(name));
    }

    private T postProcessOutput(String name, T target) {
        log.debug("Post processor output channel:{}.", name);
        T instance = instantiateChannel(name, target);
        if (channelBeanPostProcessors != null && !channelBeanPostProcessors.isEmpty()) {
            for (ChannelBeanPostProcessor channelBeanPostProcessor : channelBeanPostProcessors) {
                instance = channelBeanPostProcessor.postProcessOutputAfterCreate(name, instance);
            }
        }
        return instance;
    }
}
