/*
 * Replaces every AbstractBindingTargetFactory bean, after initialization, with a
 * BindingTargetFactoryAdapter around it, so the channel post-processors apply to each input and
 * output that factory creates. The context from setApplicationContext must be present before any
 * factory bean reaches postProcessAfterInitialization, because the adapter is handed that context.
 */
package cn.com.torlario.udp.cloud.message.channel;

import cn.com.torlario.udp.cloud.message.exception.PlatformException;
import cn.com.torlario.yusp.commons.util.ReflectionUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.stream.binding.AbstractBindingTargetFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.lang.NonNull;

/**
 * AbstractBindingTargetFactory 代理，完成postProcessInputAfterCreate，postProcessOutputAfterCreate 方法
 */
public class BindingTargetFactoryBeanPostProcessor implements BeanPostProcessor, ApplicationContextAware {
    private final static Logger log = LoggerFactory.getLogger(BindingTargetFactoryBeanPostProcessor.class);
    private final List<ChannelBeanPostProcessor> channelBeanPostProcessors;
    private ConfigurableApplicationContext applicationContext;

    public BindingTargetFactoryBeanPostProcessor(List<ChannelBeanPostProcessor> channelBeanPostProcessors) {
        this.channelBeanPostProcessors = channelBeanPostProcessors;
    }

    @Override
    public Object postProcessAfterInitialization(@NonNull Object bean, @NonNull String beanName) {
        if (bean instanceof AbstractBindingTargetFactory) {
            log.info("Post processor BindingTargetFactory:{}", beanName);
            Class<?> type = getClassType(bean);
            // The adapter is built with the wrapped factory's own target type, read by
            // getClassType, so the wrapper reports the same type as the factory.
            return new BindingTargetFactoryAdapter(type, (AbstractBindingTargetFactory<?>) bean,
                    channelBeanPostProcessors, applicationContext);
        }
        return bean;
    }

    /**
     * 获取 BindingTargetFactory的泛型类型
     *
     * @param bindingTargetFactory AbstractBindingTargetFactory
     * @param <T>                  type
     * @return class type
     */
    @SuppressWarnings("unchecked")
    <T> Class<T> getClassType(Object bindingTargetFactory) {
        try {
            // Reads the factory's bindingTargetType property by reflection. Any failure becomes a
            // PlatformException, which aborts processing of that factory bean.
            return (Class<T>) ReflectionUtils.getPropertyValue(bindingTargetFactory, "bindingTargetType");
        } catch (Exception e) {
            throw new PlatformException(" Missing bindTargetType", e);
        }
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) {
        // The cast is needed because the adapter registers singletons through getBeanFactory(),
        // which only ConfigurableApplicationContext offers.
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }
}
