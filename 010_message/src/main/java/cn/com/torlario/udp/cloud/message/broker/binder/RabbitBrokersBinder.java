/*
 * Binds each Spring Cloud Stream destination to every configured RabbitMQ broker at once. The
 * constructor builds, for each named broker, a connection factory, notifies listeners, and wraps
 * the factory in its own RabbitMessageChannelBinder, stored by broker name. On a consumer or
 * producer bind, the channel helper splits the one bound channel into per-broker channels, and
 * each inner binder binds its channel. The results are grouped into a RabbitBrokerBinding.
 * setApplicationContext and onInit are passed down to every inner binder, each of which gets its
 * own child context.
 */
package cn.com.torlario.udp.cloud.message.broker.binder;

import cn.com.torlario.udp.cloud.message.broker.ConnectionFactoryListener;
import cn.com.torlario.udp.cloud.message.broker.RabbitBrokersChannelHelper;
import cn.com.torlario.udp.cloud.message.broker.RabbitConnectionFactoryCreator;
import cn.com.torlario.udp.cloud.message.broker.config.RabbitBrokerProperties;
import cn.com.torlario.udp.cloud.message.broker.config.RabbitBrokersProperties;
import cn.com.torlario.udp.cloud.message.exception.MessageException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer;
import org.springframework.amqp.support.postprocessor.DelegatingDecompressingPostProcessor;
import org.springframework.amqp.support.postprocessor.GZipPostProcessor;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.rabbit.RabbitMessageChannelBinder;
import org.springframework.cloud.stream.binder.rabbit.properties.RabbitConsumerProperties;
import org.springframework.cloud.stream.binder.rabbit.properties.RabbitExtendedBindingProperties;
import org.springframework.cloud.stream.binder.rabbit.properties.RabbitProducerProperties;
import org.springframework.cloud.stream.binder.rabbit.provisioning.RabbitExchangeQueueProvisioner;
import org.springframework.cloud.stream.config.ListenerContainerCustomizer;
import org.springframework.cloud.stream.config.SpelExpressionConverterConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.lang.NonNull;
import org.springframework.messaging.MessageChannel;

/**
 * 融合binder
 *
 */
public class RabbitBrokersBinder extends AbstractRabbitExtendBinder implements InitializingBean, ApplicationContextAware {

    private final Logger log = LoggerFactory.getLogger(RabbitBrokersBinder.class);

    /**
     * Broker name to binder, filled only during construction. Being a HashMap, its order (and so
     * the order of binding, context setup and init across brokers) is unspecified.
     */
    private final Map<String, RabbitMessageChannelBinder> binders = new HashMap<>();

    private final RabbitBrokersProperties rabbitBrokersProperties;

    private final ListenerContainerCustomizer<AbstractMessageListenerContainer> listenerContainerCustomizer;

    private final RabbitBrokersChannelHelper rabbitBrokersChannelHelper;

    private final RabbitConnectionFactoryCreator rabbitConnectionFactoryCreator;

    /**
     * Each listener is told about a broker's connection factory right after creation and before
     * that broker's binder is built. The list must not be null.
     */
    private final List<ConnectionFactoryListener> connectionFactoryListeners;

    public RabbitBrokersBinder(RabbitBrokersProperties rabbitBrokersProperties,
                               RabbitExtendedBindingProperties extendedBindingProperties,
                               ListenerContainerCustomizer<AbstractMessageListenerContainer> listenerContainerCustomizer,
                               RabbitBrokersChannelHelper rabbitBrokersChannelHelper,
                               RabbitConnectionFactoryCreator rabbitConnectionFactoryCreator,
                               List<ConnectionFactoryListener> connectionFactoryListeners) {
        super(extendedBindingProperties);
        this.rabbitBrokersProperties = rabbitBrokersProperties;
        this.listenerContainerCustomizer = listenerContainerCustomizer;
        this.rabbitBrokersChannelHelper = rabbitBrokersChannelHelper;
        this.rabbitConnectionFactoryCreator = rabbitConnectionFactoryCreator;
        this.connectionFactoryListeners = connectionFactoryListeners;
        // Inner binders are built in the constructor, so they already exist when Spring later
        // calls setApplicationContext and onInit, which iterate over them.
        initBinders();
    }

    private void initBinders() {
        rabbitBrokersProperties.getBrokers().forEach(this::initBinder);
    }

    /**
     * Per broker: create the factory, notify listeners, build the binder, then register it. A
     * creator failure escapes as a MessageException, aborts construction, and leaves the remaining
     * brokers unbuilt.
     */
    protected void initBinder(String brokerName, RabbitBrokerProperties brokerProperties) {
        log.debug("Begin Init broker[{}] RabbitBinder.", brokerName);

        log.debug("Begin Init broker[{}] ConnectionFactory.", brokerName);
        ConnectionFactory connectionFactory = initConnectionFactory(brokerName, brokerProperties);
        connectionFactoryListeners.forEach(listener -> listener.onCreate(brokerName, connectionFactory));
        log.debug("End Init broker[{}] ConnectionFactory.", brokerName);

        RabbitMessageChannelBinder rabbitMessageChannelBinder = initBinder(connectionFactory, brokerProperties);
        binders.put(brokerName, rabbitMessageChannelBinder);
        log.debug("End Init broker[{}] RabbitBinder.", brokerName);
    }

    /**
     * Any exception from the creator, checked or not, is wrapped with the original as its cause.
     */
    private ConnectionFactory initConnectionFactory(String brokerName, RabbitBrokerProperties brokerProperties) {
        try {
            return rabbitConnectionFactoryCreator.createConnectionFactory(brokerName, brokerProperties);
        } catch (Exception e) {
            throw new MessageException("Create Rabbit ConnectionFactory failure", e);
        }
    }

    /**
     * Each binder gets its own provisioner on the same factory, so exchanges and queues are
     * declared on that broker. Admin addresses, nodes and the GZip level come from that broker's
     * properties, while the extended binding properties are the shared ones.
     */
    private RabbitMessageChannelBinder initBinder(ConnectionFactory connectionFactory, RabbitBrokerProperties brokerProperties) {
        RabbitMessageChannelBinder binder = new RabbitMessageChannelBinder(connectionFactory,
            brokerProperties, provisioningProvider(connectionFactory), listenerContainerCustomizer);

        binder.setAdminAddresses(brokerProperties.getAdminAddresses());
        binder.setCompressingPostProcessor(gZipPostProcessor(brokerProperties));
        binder.setDecompressingPostProcessor(deCompressingPostProcessor());
        binder.setNodes(brokerProperties.getNodes());
        binder.setExtendedBindingProperties(getExtendedBindingProperties());
        return binder;
    }

    RabbitExchangeQueueProvisioner provisioningProvider(ConnectionFactory connectionFactory) {
        return new RabbitExchangeQueueProvisioner(connectionFactory);
    }

    /**
     * The compression level for outgoing messages is set per broker from its properties.
     */
    MessagePostProcessor gZipPostProcessor(RabbitBrokerProperties brokerProperties) {
        GZipPostProcessor gZipPostProcessor = new GZipPostProcessor();
        gZipPostProcessor.setLevel(brokerProperties.getCompressionLevel());
        return gZipPostProcessor;
    }

    MessagePostProcessor deCompressingPostProcessor() {
        return new DelegatingDecompressingPostProcessor();
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) {
        // wrap runs once per inner binder, so each gets a separate child context started with this
        // context as parent. This binder itself receives the unwrapped context.
        binders.values().forEach(binder -> binder.setApplicationContext(wrap(applicationContext)));
        super.setApplicationContext(applicationContext);
    }

    private ApplicationContext wrap(ApplicationContext applicationContext) {
        log.debug("Wrap Binder Context.");
        // A non-web child application built only from SpelExpressionConverterConfiguration, with
        // banner and startup logging off.
        SpringApplicationBuilder binderContextBuilder = new SpringApplicationBuilder(SpelExpressionConverterConfiguration.class)
            .bannerMode(Banner.Mode.OFF)
            .logStartupInfo(false)
            .web(WebApplicationType.NONE);
        // The casts require the given context to be a ConfigurableApplicationContext with a
        // ConfigurableEnvironment; otherwise a ClassCastException is thrown.
        binderContextBuilder.parent((ConfigurableApplicationContext) applicationContext);
        Environment environment = applicationContext.getEnvironment();
        StandardEnvironment binderEnvironment = new StandardEnvironment();
        // merge copies the parent's property sources into a fresh environment. The one named
        // "configurationProperties" is then removed from the copy only.
        binderEnvironment.merge((ConfigurableEnvironment) environment);
        binderEnvironment.getPropertySources().remove("configurationProperties");
        binderContextBuilder.environment(binderEnvironment);
        // run() starts the child context immediately and returns it.
        return binderContextBuilder.run();
    }

    @Override
    protected Binding<MessageChannel> doBindConsumer(String name, String group, MessageChannel inputTarget,
                                                     ExtendedConsumerProperties<RabbitConsumerProperties> properties) {
        Map<String, Binding<MessageChannel>> bindings = new HashMap<>();
        log.debug("Fetch input channel related broker input channel.");
        Map<String, ? extends MessageChannel> channels = rabbitBrokersChannelHelper.inputBrokerChannels(inputTarget);
        // Uses the same destination name, group and properties on every broker, picking each
        // broker's target channel from the helper's map by broker name. The helper should return
        // an entry for every configured broker, otherwise get yields null as that binder's target.
        binders.forEach((broker, binder) -> bindings.put(broker, bindInput(broker, name, group, binder, channels, properties)));
        return new RabbitBrokerBinding(name, bindings, true);
    }

    Binding<MessageChannel> bindInput(String brokerName, String name, String group, RabbitMessageChannelBinder binder,
                                      Map<String, ? extends MessageChannel> inputChannels, ExtendedConsumerProperties<RabbitConsumerProperties> properties) {
        log.debug("Begin Bind broker:{} input channel with destination:{},group:{}.", brokerName, name, group);
        return binder.bindConsumer(name, group, inputChannels.get(brokerName), properties);
    }

    @Override
    protected Binding<MessageChannel> doBindProducer(String name, MessageChannel outboundBindTarget,
                                                     ExtendedProducerProperties<RabbitProducerProperties> properties) {
        Map<String, Binding<MessageChannel>> bindings = new HashMap<>();
        log.debug("Fetch output channel related broker output channel.");
        Map<String, ? extends MessageChannel> outputChannels = rabbitBrokersChannelHelper.outputBrokerChannels(outboundBindTarget);
        // Mirrors the consumer path: one producer binding per broker, keyed by broker name,
        // wrapped with input set to false.
        binders.forEach((brokerName, binder) -> bindings.put(brokerName, bindOutput(brokerName, name, binder, outputChannels, properties)));
        return new RabbitBrokerBinding(name, bindings, false);
    }

    Binding<MessageChannel> bindOutput(String brokerName, String name, RabbitMessageChannelBinder binder, Map<String, ? extends MessageChannel> outputChannels,
                                       ExtendedProducerProperties<RabbitProducerProperties> properties) {
        log.debug("Begin Bind broker:{} output channel with destination:{}.", brokerName, name);
        return binder.bindProducer(name, outputChannels.get(brokerName), properties);
    }

    /**
     * Runs this binder's own init first, then each inner binder's. A failing inner binder is only
     * logged, so the remaining binders still initialise and the exception does not propagate.
     */
    @Override
    protected void onInit() throws Exception {
        super.onInit();
        binders.values().forEach(binder -> {
            try {
                binder.onInit();
            } catch (Exception e) {
                log.error("init binder failure,", e);
            }
        });
    }

}
