/*
 * Auto-configuration for the message module, active only when MqPublisher is on the classpath. It
 * imports BindingConfiguration, enables Spring Cloud Stream binding, and registers default beans
 * for sequence ids, message storage, queue lookup, channel post-processing, publish confirms and
 * consumer exception interception, most replaceable by an application bean. The chosen
 * MessageQueueHelper is pushed into MqPublisher's static state when this configuration is
 * injected.
 */
package cn.com.torlario.udp.cloud.message.config;

import cn.com.torlario.udp.cloud.message.MqPublisher;
import cn.com.torlario.udp.cloud.message.channel.BindingTargetFactoryBeanPostProcessor;
import cn.com.torlario.udp.cloud.message.channel.ChannelBeanPostProcessor;
import cn.com.torlario.udp.cloud.message.channel.YuChannelBeanPostProcessor;
import cn.com.torlario.udp.cloud.message.constant.Constants;
import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.consumer.channel.ConsumerExceptionChannelInterceptor;
import cn.com.torlario.udp.cloud.message.persistent.ConfirmChannel;
import cn.com.torlario.udp.cloud.message.persistent.MessageSequenceHelper;
import cn.com.torlario.udp.cloud.message.persistent.MessageStore;
import cn.com.torlario.udp.cloud.message.persistent.impl.DefaultMessageSequenceHelper;
import cn.com.torlario.udp.cloud.message.persistent.impl.DefaultMessageStore;
import cn.com.torlario.udp.cloud.message.rule.publish.BindingMessageQueueHelper;
import cn.com.torlario.udp.cloud.message.rule.publish.MessageQueueHelper;
import cn.com.torlario.udp.cloud.message.util.DomainHelper;
import cn.com.torlario.udp.cloud.message.util.SpringContextUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.integration.channel.interceptor.GlobalChannelInterceptorWrapper;

@ConditionalOnClass({MqPublisher.class})
@EnableBinding
@Import({BindingConfiguration.class})
public class MessageAutoConfiguration {
    private final Logger log = LoggerFactory.getLogger(MessageAutoConfiguration.class);

    @Bean
    @ConditionalOnMissingBean
    public MessageSequenceHelper messageBuilder(Environment environment) {
        // The application name from the environment is handed to the sequence helper; it may be
        // null when the property is unset.
        return new DefaultMessageSequenceHelper(environment.getProperty(Constants.APP_NAME_ENV_KEY));
    }

    /**
     * Aware helpers whose static getters the publisher and the JSON helper read.
     */
    @Bean
    public DomainHelper domainHelper() {
        return new DomainHelper();
    }

    @Bean
    public SpringContextUtils springContextUtils() {
        return new SpringContextUtils();
    }

    @Bean
    @ConditionalOnMissingBean
    public MessageQueueHelper messageQueueHelper() {
        return new BindingMessageQueueHelper();
    }


    // Runs as an injection method on the configuration bean, so whichever MessageQueueHelper wins,
    // the default or an application's own, becomes MqPublisher's static helper.
    @Autowired
    public void initMqPublisher(MessageQueueHelper messageQueueHelper) {
        log.debug("Init Message uniform publisher");
        MqPublisher.setMessageQueueHelper(messageQueueHelper);
    }

    @Bean
    @ConditionalOnMissingBean(MessageStore.class)
    public MessageStore defaultMessageStore() {
        log.debug("Init DbMessageStore that log message in console");
        return new DefaultMessageStore();
    }

    @Bean
    @ConditionalOnMissingBean
    public BindingTargetFactoryBeanPostProcessor bindingTargetFactoryBeanPostProcessor(ObjectProvider<List<ChannelBeanPostProcessor>> objectProvider) {
        log.debug("Init BindingTargetFactoryBeanPostProcessor with ChannelBeanPostProcessor List.");
        // getIfAvailable yields null when no list of ChannelBeanPostProcessor beans can be
        // resolved, and that null is passed to the constructor as is.
        List<ChannelBeanPostProcessor> channelBeanPostProcessors = objectProvider.getIfAvailable();
        return new BindingTargetFactoryBeanPostProcessor(channelBeanPostProcessors);
    }

    @Bean
    @ConditionalOnMissingBean
    public YuChannelBeanPostProcessor channelBeanPostProcessor() {
        log.debug("Add ChannelBeanPostProcessor.");
        return new YuChannelBeanPostProcessor();
    }

    // The bean name matches the confirm-channel value set as the default producer confirm property
    // by BindingEnvironmentPostProcessor.
    @Bean(MessageConstants.CONFIRM_CHANNEL)
    @ConditionalOnMissingBean
    public ConfirmChannel confirmChannel(MessageStore msgStore){
        log.debug("Init Rabbit publish confirm channel,it will save message send status to db.");
        return new ConfirmChannel(msgStore);
    }

    @Bean
    @ConditionalOnMissingBean
    public ConsumerExceptionChannelInterceptor consumerExceptionChannelInterceptor(){
        return new ConsumerExceptionChannelInterceptor();
    }


    /**
     * Wrap the global channel interceptors and add to selected channels.
     */
    @Bean
    public GlobalChannelInterceptorWrapper consumerExceptionChannelInterceptorWrapper(ConsumerExceptionChannelInterceptor exceptionChannelInterceptor){
        // The wrapper lets the exception interceptor act as a global channel interceptor without
        // being attached to each channel.
        GlobalChannelInterceptorWrapper globalWrapper = new GlobalChannelInterceptorWrapper(exceptionChannelInterceptor);
        // A low order value puts this interceptor near the front of each matched channel's
        // interceptor chain.
        globalWrapper.setOrder(Integer.MIN_VALUE + 10);
        //将rabbitmq message的处理加入异常监控
        globalWrapper.setPatterns(MessageConstants.MSG_TRACE_CHANNELS);
        return globalWrapper;
    }

}
