/*
 * Swaps Spring Boot's RabbitProperties bean, after it is initialised, for a broker entry bound
 * from the RabbitBrokersProperties prefix, so later users of that bean receive the broker entry
 * instead. Binding reads the Environment, which Spring hands over through setEnvironment before
 * beans are post-processed.
 */
package cn.com.torlario.udp.cloud.message.config.rabbit;

import cn.com.torlario.udp.cloud.message.broker.config.RabbitBrokerProperties;
import cn.com.torlario.udp.cloud.message.broker.config.RabbitBrokersProperties;
import cn.com.torlario.udp.cloud.message.exception.MessageException;

import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.amqp.RabbitProperties;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.lang.NonNull;

public class RabbitPropertiesPostProcessor implements BeanPostProcessor, EnvironmentAware {
    private Environment environment;

    @Override
    public Object postProcessAfterInitialization(@NonNull Object bean, String beanName) {
        // Unwraps AOP proxies so a proxied RabbitProperties bean is still recognised by its real
        // class.
        Class<?> rabbit = AopUtils.getTargetClass(bean);
        if (RabbitProperties.class.isAssignableFrom(rabbit)) {
            final BindResult<RabbitBrokersProperties> result = Binder.get(environment).bind(RabbitBrokersProperties.MESSAGE_RABBITMQ_PREFIX, RabbitBrokersProperties.class);
            // If nothing is configured under the prefix, the bind result is unbound and the
            // original bean is returned unchanged.
            if (result.isBound()) {
                final RabbitBrokersProperties brokersProperties = result.get();
                final Map<String, RabbitBrokerProperties> brokersMap = brokersProperties.getBrokers();
                // A prefix that binds but declares no brokers throws, which aborts creation of the
                // RabbitProperties bean.
                if (brokersMap.isEmpty()) {
                    throw new MessageException(String.format("miss rabbitmq brokers config.please configure : %s.",
                            RabbitBrokersProperties.MESSAGE_RABBITMQ_PREFIX));
                }
                // Only one broker is used; which one depends on the iteration order of the map
                // returned by getBrokers.
                return brokersMap.values().iterator().next();
            }
        }
        return bean;
    }

    @Override
    public void setEnvironment(@NonNull Environment environment) {
        this.environment = environment;
    }
}
