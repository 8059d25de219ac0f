/*
 * After all singletons exist, collects message handlers from the context: methods annotated with
 * MessageEventHandler on MessageEventComponent beans, plus handleMessage(Object) on each
 * AbstractMessageEventHandler bean. It groups them by the channel the strategy resolves for each
 * event name. For each handler it builds an interceptor chain around a process object, using
 * settings merged from global and per-event properties. Each channel then gets one dispatcher that
 * holds its event-to-chain map and a container-managed executor. The dispatcher subscribes to the
 * channel, and the channel is then registered in ChannelRegistry for DynamicBindable to bind.
 * setApplicationContext must run before afterSingletonsInstantiated, because every lookup goes
 * through the stored context.
 */
package cn.com.torlario.udp.cloud.message.config.event;

import cn.com.torlario.udp.cloud.message.channel.ChannelRegistry;
import cn.com.torlario.udp.cloud.message.consumer.MessageEventConfig;
import cn.com.torlario.udp.cloud.message.consumer.MessageEventDispatcher;
import cn.com.torlario.udp.cloud.message.consumer.annotation.MessageEventComponent;
import cn.com.torlario.udp.cloud.message.consumer.annotation.MessageEventHandler;
import cn.com.torlario.udp.cloud.message.consumer.interceptor.InterceptorChainProxy;
import cn.com.torlario.udp.cloud.message.consumer.interceptor.MessageEventInterceptor;
import cn.com.torlario.udp.cloud.message.consumer.interceptor.MessageInterceptorFactory;
import cn.com.torlario.udp.cloud.message.consumer.processor.MessageEventProcess;
import cn.com.torlario.udp.cloud.message.consumer.processor.MessageEventProcessFactory;
import cn.com.torlario.udp.cloud.message.listener.AbstractMessageEventHandler;
import cn.com.torlario.udp.cloud.message.rule.MessageEventBindingService;
import cn.com.torlario.udp.cloud.message.rule.MessageEventStrategy;
import cn.com.torlario.udp.cloud.message.util.BindingUtils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.lang.NonNull;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.util.ReflectionUtils;

/**
 * 主要目的，预处理配置，初始化 SubscribableChannel 的 dispatcher
 * 添加interceptor，处理 MessageEventHandler 中方法执行的扩展等
 *
 */
@Slf4j
public class MessageEventHandlerPostProcessor implements ApplicationContextAware, SmartInitializingSingleton {

    /**
     * Appended to the channel name to form each executor's bean name, e.g. channel "orders" gives
     * "orders-executor".
     */
    private static final String EXECUTOR_SUFFIX = "-executor";

    /**
     * The cast requires a configurable context; its bean factory is used to initialize and
     * register the executors.
     */
    private ConfigurableApplicationContext context;

    /** --------------------------------------------------------------------------------
     *
     * 配置构建的必要参数，由 initRequiredBean() 生成
     *
     * --------------------------------------------------------------------------------*/
    private MessageEventStrategy messageEventStrategy;

    private MessageEventBindingService messageEventBindingService;

    private MessageEventProperties messageEventProperties;

    private MessageEventProcessFactory messageEventProcessFactory;

    /**
     * Both lists are captured when the context is set and reused for every event chain; factories
     * produce fresh interceptors per event, while these beans are shared across all chains.
     */
    private List<MessageInterceptorFactory> factories;

    private List<MessageEventInterceptor> interceptors;


    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) {
        this.context = (ConfigurableApplicationContext) applicationContext;
        // Only the factories are taken in declared order here, because messageEventChain sorts
        // factory output and shared interceptors together anyway.
        this.factories = applicationContext.getBeanProvider(MessageInterceptorFactory.class).orderedStream().collect(Collectors.toList());
        this.interceptors = context.getBeanProvider(MessageEventInterceptor.class).stream().collect(Collectors.toList());
    }
    @Override
    public void afterSingletonsInstantiated() {

        // The collaborators must be fetched first, since resolving channels, merging configs and
        // building chains all use them.
        initRequiredBean();

        initMessageEventDispatchers();
    }


    private void initMessageEventDispatchers() {

        Collection<Object> handlers = context.getBeansWithAnnotation(MessageEventComponent.class).values();

        // channelName - eventName
        Map<String, Map<String, InterceptorChainProxy>> channelMethodMap = new HashMap<>();

        // MessageProcess
        handlers.forEach(handler -> resolveChannelMethod(handler, channelMethodMap));
        // MessageEventHandler
        context.getBeansOfType(AbstractMessageEventHandler.class).forEach((name, bean) -> resolveChannelMethod(bean, channelMethodMap));

        // 生成 MessageEventDispatcher
        channelMethodMap.forEach(this::initMessageEventDispatcher);
    }


    /**
     * Event name and concurrency come from the handler instance itself, and the
     * handleMessage(Object) method is looked up on its runtime class.
     */
    void resolveChannelMethod(AbstractMessageEventHandler<?> messageEventHandler, Map<String, Map<String, InterceptorChainProxy>> channelMethodMap) {

        String event = messageEventHandler.eventName();

        resolveChannelInternal(event, messageEventHandler.concurrentNum(), messageEventHandler,
                BeanUtils.findMethod(messageEventHandler.getClass(), "handleMessage", Object.class), channelMethodMap);

    }
    void resolveChannelMethod(Object messageProcess, Map<String, Map<String, InterceptorChainProxy>> channelMethodMap) {

        // For an AOP proxy the target class is scanned, so annotations on the target's methods are
        // found, but the proxy itself is still passed on as the bean to invoke.
        Class<?> targetClass = AopUtils.isAopProxy(messageProcess) ? AopUtils.getTargetClass(messageProcess) : messageProcess.getClass();

        Method[] uniqueDeclaredMethods = ReflectionUtils.getUniqueDeclaredMethods(targetClass);
        for (Method method : uniqueDeclaredMethods) {
            // 方法上的注解cn.com.torlario.udp.cloud.message.consumer.annotation.MessageEventHandler
            MessageEventHandler eventHandler = AnnotationUtils.findAnnotation(method, MessageEventHandler.class);

            // Bridge methods are skipped, so only the real method is registered for an annotated
            // generic override.
            if (eventHandler != null && !method.isBridge()) {
                String event = (String) AnnotationUtils.getValue(eventHandler, "value");

                resolveChannelInternal(event, eventHandler.concurrency(), messageProcess, method, channelMethodMap);

            }

        }
    }

    void resolveChannelInternal(String event, int concurrency, Object messageProcess, Method method, Map<String, Map<String, InterceptorChainProxy>> channelMethodMap) {

        // Several events can resolve to the same channel name; they then share one inner map and,
        // later, one dispatcher.
        MessageEventStrategy.Channel channel = messageEventStrategy.resolveChannel(event, false);

        String channelName = channel.getName();

        Map<String, InterceptorChainProxy> chainMap = channelMethodMap.computeIfAbsent(channelName, name -> new HashMap<>());

        // 对集合 Event 配置进行合并。
        MessageEventConfig eventConfig = new MessageEventConfig();
        // Defaults start from the annotation or handler concurrency and the global
        // maxConsumerTimes; a matching events entry then overrides its non-zero values. For
        // example, concurrency 4 and global max 3 merged with an entry {concurrency 0,
        // maxConsumerTimes 5} gives concurrency 4 and max 5.
        eventConfig.setEvent(event);
        eventConfig.setConcurrency(concurrency);

        MessageEventConfig config = messageEventProperties.getEvents().get(event);
        eventConfig.setMaxConsumerTimes(messageEventProperties.getMaxConsumerTimes());
        eventConfig = merge(eventConfig, config);

        // Keyed by event name, so a second handler for the same event on the same channel replaces
        // the first chain.
        chainMap.put(eventConfig.getEvent(), messageEventChain(messageProcess, method, eventConfig));
    }

    /**
     * 将 other 中非 0 的配置覆盖到 origin 上
     */
    MessageEventConfig merge(MessageEventConfig origin, MessageEventConfig other) {
        // Without a per-event entry the defaults are returned as they are.
        if (Objects.isNull(other)) {
            return origin;
        }

        // 避免误设置 0/0L
        PropertyMapper propertyMapper = PropertyMapper.get();

        propertyMapper.from(other.getConcurrency()).whenNonNull().whenNot(param -> param == 0).to(origin::setConcurrency);

        propertyMapper.from(other.getMaxConsumerTimes()).whenNonNull().whenNot(param -> param == 0).to(origin::setMaxConsumerTimes);

        // origin is changed in place and also returned.
        return origin;
    }


    /**
     * 初始化 MessageEventDispatcher，添加 executor 以及到 channel 的消费
     */
    void initMessageEventDispatcher(String channelName, Map<String, InterceptorChainProxy> chains){

        // One dispatcher per channel; it holds every event chain resolved to that channel.
        MessageEventDispatcher dispatcher = new MessageEventDispatcher(chains);

        Executor executor = initExecutor(channelName);

        // 将 executor 作为 Bean 交由容器初始化
        Object executorProxy = this.context.getBeanFactory().initializeBean(executor, channelName + EXECUTOR_SUFFIX);
        ((DefaultListableBeanFactory) this.context.getBeanFactory()).registerDisposableBean(channelName + EXECUTOR_SUFFIX, ((ExecutorService) executor)::shutdown);
        // The object returned by initializeBean is used instead of the raw executor, so bean
        // post-processors applied to it take effect. Shutdown is registered for context close,
        // which requires initExecutor to return an ExecutorService, or the cast fails.
        dispatcher.setExecutor((Executor) executorProxy);

        // 注册 channel dispatcher
        // 获取 SubscribableChannel(动态InputChannel)，由 DynamicBindable 完成绑定
        SubscribableChannel subscribableChannel = messageEventBindingService.inputDeclareByChannel(channelName, SubscribableChannel.class);
        // Subscribing happens before the channel is added to ChannelRegistry, so the dispatcher is
        // attached by the time DynamicBindable binds it.
        subscribableChannel.subscribe(dispatcher);
        log.debug("add subscribe handler to message channel: {}.", channelName);

        // 注册动态绑定规则
        messageEventStrategy.fillBindingRule(channelName, false);

        // 注册动态 SubscribableChannel
        ChannelRegistry.registerDynamicInput(channelName, subscribableChannel);
    }

    Executor initExecutor(String channelName) {
        // Pool settings come from the consumer section of udp.message.event, with the channel name
        // passed alongside them.
        return BindingUtils.getExecutorService(channelName, messageEventProperties.getConsumer());
    }

    /**
     * 构建一个 MessageEvent 实际处理对应的 Interceptor 链，由 MessageEventDispatcher 进行分配事件处理
     */
    private InterceptorChainProxy messageEventChain(Object bean, Method method, MessageEventConfig eventConfig) {

        // A separate process object is built for each handler method, carrying that event's merged
        // config.
        MessageEventProcess messageEventProcess = messageEventProcessFactory.create(bean, method, eventConfig);

        // Factory-made interceptors are created per event config. Shared interceptor beans are
        // added after them, and the whole list is sorted together by Ordered/@Order, so the stream
        // order does not matter.
        List<MessageEventInterceptor> allInterceptors = factories.stream().map(factory -> factory.create(eventConfig)).collect(Collectors.toList());
        allInterceptors.addAll(interceptors);
        AnnotationAwareOrderComparator.sort(allInterceptors);

        return new InterceptorChainProxy(allInterceptors, messageEventProcess);
    }


    /**
     * 前置完成部分配置相关参数初始化
     */
    void initRequiredBean() {
        // Each getBean call throws if no single bean of the type exists, which stops startup
        // before any dispatcher is built.
        this.messageEventStrategy = this.context.getBean(MessageEventStrategy.class);
        this.messageEventBindingService = this.context.getBean(MessageEventBindingService.class);
        this.messageEventProperties = this.context.getBean(MessageEventProperties.class);

        this.messageEventProcessFactory = this.context.getBean(MessageEventProcessFactory.class);
    }

}
