/*
 * Contributes the Rabbit-side message beans, namely an AMQP listener, a default error channel and
 * the post-processor that swaps RabbitProperties for a configured broker, only when AmqpListener,
 * ErrorChannel and ConfirmChannel are on the classpath. It is ordered after
 * MessageAutoConfiguration and before Spring Boot's Rabbit and Spring Cloud Stream binding
 * configuration. It also shares its ApplicationContext with SpringContextUtils.
 */
package cn.com.torlario.udp.cloud.message.config.rabbit;

import cn.com.torlario.udp.cloud.message.config.MessageAutoConfiguration;
import cn.com.torlario.udp.cloud.message.persistent.ConfirmChannel;
import cn.com.torlario.udp.cloud.message.rabbit.AmqpListener;
import cn.com.torlario.udp.cloud.message.rabbit.ErrorChannel;
import cn.com.torlario.udp.cloud.message.util.SpringContextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.stream.config.BindingServiceConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;

/**
 * Rabbit自动配置类
 **/
@ConditionalOnClass({AmqpListener.class, ErrorChannel.class, ConfirmChannel.class})
@AutoConfigureAfter(MessageAutoConfiguration.class)
@AutoConfigureBefore({RabbitAutoConfiguration.class, BindingServiceConfiguration.class})
public class YuRabbitAutoConfiguration implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(YuRabbitAutoConfiguration.class);
    private ApplicationContext applicationContext;

    @Bean
    @ConditionalOnMissingBean
    public AmqpListener amqpListener() {
        log.debug("Init Rabbit Event listener.");
        return new AmqpListener();
    }

    // Named errorChannel, the name Spring Integration uses for its default error channel; it is
    // not created when an ErrorChannel bean already exists.
    @Bean("errorChannel")
    @ConditionalOnMissingBean
    public ErrorChannel errorChannel() {
        log.debug("Init Default Error Channel.");
        return new ErrorChannel();
    }

    // A BeanPostProcessor; declaring another bean of this type replaces it, because of
    // ConditionalOnMissingBean.
    @Bean
    @ConditionalOnMissingBean
    public RabbitPropertiesPostProcessor rabbitPropertiesPostProcessor() {
        return new RabbitPropertiesPostProcessor();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        // Shares this context with SpringContextUtils, whose initApplicationContextIfNotSet call
        // is named to leave an already registered context in place.
        SpringContextUtils.initApplicationContextIfNotSet(applicationContext);
    }
}
