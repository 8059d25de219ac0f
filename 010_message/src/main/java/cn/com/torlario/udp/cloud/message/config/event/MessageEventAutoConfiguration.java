/*
 * Declares the default beans for consuming message events: the event strategy, the process
 * factory, the binding service, the post-processor that wires handlers to channels, two
 * interceptor factories and DynamicBindable. Every bean is conditional on no bean of its type
 * already existing, so an application replaces any piece by declaring its own. It also enables
 * binding of MessageEventProperties, BindingServiceProperties and RabbitBrokersProperties, and
 * imports a nested configuration that supplies the transaction dispatcher. The post-processor
 * later looks up the strategy, binding service and process factory from the context, so those
 * beans must resolve to exactly one each.
 */
package cn.com.torlario.udp.cloud.message.config.event;

import cn.com.torlario.udp.cloud.message.broker.config.RabbitBrokersProperties;
import cn.com.torlario.udp.cloud.message.channel.factory.ChannelFactory;
import cn.com.torlario.udp.cloud.message.consumer.TransactionMessageEventDispatcher;
import cn.com.torlario.udp.cloud.message.consumer.interceptor.ConcurrencyLimitInterceptorFactory;
import cn.com.torlario.udp.cloud.message.consumer.interceptor.StoreMessageInterceptorFactory;
import cn.com.torlario.udp.cloud.message.consumer.processor.CommonMessageEventProcessFactory;
import cn.com.torlario.udp.cloud.message.consumer.processor.MessageEventProcessFactory;
import cn.com.torlario.udp.cloud.message.persistent.MessageStore;
import cn.com.torlario.udp.cloud.message.rule.MessageEventBindingService;
import cn.com.torlario.udp.cloud.message.rule.MessageEventStrategy;
import cn.com.torlario.udp.cloud.message.rule.impl.DefaultMessageEventStrategy;
import cn.com.torlario.udp.cloud.message.rule.impl.MessageEventBindingServiceImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.messaging.handler.annotation.support.MessageHandlerMethodFactory;
import org.springframework.transaction.PlatformTransactionManager;

@EnableConfigurationProperties({MessageEventProperties.class, BindingServiceProperties.class, RabbitBrokersProperties.class})
@Import(MessageEventAutoConfiguration.MessageEventTransactionConfiguration.class)
public class MessageEventAutoConfiguration {


    @Bean
    @ConditionalOnMissingBean
    public MessageEventStrategy messageEventStrategy(MessageEventProperties messageEventProperties, BindingServiceProperties bindingServiceProperties) {
        // The strategy gets the memory list configured under udp.message.event together with the
        // stream binding properties, and uses them when resolving channels and binding rules.
        return new DefaultMessageEventStrategy(messageEventProperties.getMemory(), bindingServiceProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    public MessageEventProcessFactory messageEventProcessFactory(MessageHandlerMethodFactory integrationMessageHandlerMethodFactory, TransactionMessageEventDispatcher transactionMessageEventDispatcher) {
        // Both this factory and the store interceptor factory below need a
        // TransactionMessageEventDispatcher, which here comes from the nested configuration; if
        // that configuration is skipped, one must be defined elsewhere or these beans can't be
        // created.
        return new CommonMessageEventProcessFactory(integrationMessageHandlerMethodFactory, transactionMessageEventDispatcher);
    }

    @Bean
    @ConditionalOnMissingBean
    public MessageEventBindingService messageEventBindingService(MessageEventStrategy messageEventStrategy, ChannelFactory channelFactory) {
        return new MessageEventBindingServiceImpl(channelFactory, messageEventStrategy);
    }

    // No constructor arguments: the post-processor gets the context through
    // ApplicationContextAware and fetches its collaborators itself once all singletons exist.
    @Bean
    @ConditionalOnMissingBean
    public MessageEventHandlerPostProcessor messageEventHandlerPostProcessor() {
        return new MessageEventHandlerPostProcessor();
    }

    @Bean
    @ConditionalOnMissingBean
    public ConcurrencyLimitInterceptorFactory concurrencyLimitInterceptorFactory() {
        return new ConcurrencyLimitInterceptorFactory();
    }

    @Bean
    @ConditionalOnMissingBean
    public StoreMessageInterceptorFactory storeMessageInterceptorFactory(TransactionMessageEventDispatcher transactionMessageEventDispatcher) {
        return new StoreMessageInterceptorFactory(transactionMessageEventDispatcher);
    }

    /**
     * 动态input
     */
    @Bean
    @ConditionalOnMissingBean
    public DynamicBindable dynamicBindable() {
        // Exposed as a bean so the stream binding lifecycle can call it and bind the channels the
        // post-processor registered.
        return new DynamicBindable();
    }

    // Applies only when PlatformTransactionManager is on the classpath.
    @ConditionalOnClass(PlatformTransactionManager.class)
    static class MessageEventTransactionConfiguration {
        @Bean
        @ConditionalOnMissingBean
        public TransactionMessageEventDispatcher transactionMessageEventDispatcher(MessageStore messageStore) {
            return new TransactionMessageEventDispatcher(messageStore);
        }
    }


}
