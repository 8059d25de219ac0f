/*
 * Declares named Spring Cloud Stream inputs and outputs and binds or unbinds them through the
 * BindingService. A name that already exists as a bean in the application context is reused;
 * otherwise the BindingTargetFactory chosen for the requested type creates the target. The binding
 * service and the target factories are fetched lazily from the context, so setApplicationContext
 * must run before any declare or bind call. Bound names live in two concurrent maps that guard
 * against double binding and drive the unbind-all on lifecycle stop.
 */
package cn.com.torlario.udp.cloud.message.channel.factory;

import cn.com.torlario.udp.cloud.message.util.BindingUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binding.BindingService;
import org.springframework.cloud.stream.binding.BindingTargetFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.SmartLifecycle;
import org.springframework.lang.NonNull;

/**
 * Declares and binds Spring Cloud Stream inputs and outputs by name. It tracks at most one binding
 * per name in each direction, and stop() unbinds every name it tracks.
 */
public class BindingChannelFactory implements ChannelFactory, ApplicationContextAware, SmartLifecycle {
    private static final Logger log = LoggerFactory.getLogger(BindingChannelFactory.class);
    /**
     * Key is the output name and value is the binding from BindingService; a present key is what
     * marks a name as bound and what unbindProducer and stop() act on.
     */
    private final Map<String, Binding<?>> outputBindings = new ConcurrentHashMap<>();
    private final Map<String, Binding<?>> inputBindings = new ConcurrentHashMap<>();

    /**
     * Each lock serializes the bind call with the recording of its result, so concurrent binds of
     * the same direction reach BindingService one at a time.
     */
    private final Object producerLock = new Object();
    private final Object consumerLock = new Object();

    private ApplicationContext applicationContext;
    private BindingService bindingService;
    private Map<String, BindingTargetFactory> bindingTargetFactories;


    public BindingChannelFactory() {
    }

    @Override
    public <T> Object outputDeclare(String outputName, Class<T> clz) {
        // An existing bean wins over creating a new target, and it is fetched typed as clz, so a
        // bean of another type under that name makes getBean fail.
        if (!applicationContext.containsBean(outputName)) {
            checkBindingTargetFactory();
            BindingTargetFactory bindingTargetFactory = BindingUtils.getBindingTargetFactory(clz, bindingTargetFactories);
            return bindingTargetFactory.createOutput(outputName);
        }
        return applicationContext.getBean(outputName, clz);
    }

    @Override
    public <T> Object inputDeclare(String inputName, Class<T> clz) {
        if (!applicationContext.containsBean(inputName)) {
            checkBindingTargetFactory();
            BindingTargetFactory bindingTargetFactory = BindingUtils.getBindingTargetFactory(clz, bindingTargetFactories);
            return bindingTargetFactory.createInput(inputName);
        }
        return applicationContext.getBean(inputName, clz);
    }

    /**
     * Fetched once and cached; BindingTargetFactory beans registered after the first declare are
     * not seen by later calls.
     */
    private void checkBindingTargetFactory() {
        if (bindingTargetFactories != null) {
            return;
        }
        bindingTargetFactories = applicationContext.getBeansOfType(BindingTargetFactory.class);
    }


    @Override
    public <T> void bindProducer(T output, String outputName) {
        // The check runs before any lookup of the binding service, so rebinding a recorded name is
        // a logged no-op rather than a second broker binding.
        Binding<?> binding = outputBindings.get(outputName);
        if (binding != null) {
            log.debug("Channel already bind,must unbind before rebind");
        } else {
            log.debug("Begin bind producer :{}", outputName);
            checkBindingService();
            synchronized (producerLock) {
                // putIfAbsent keeps whichever binding was recorded first under this name.
                outputBindings.putIfAbsent(outputName, bindingService.bindProducer(output, outputName));
            }
        }
    }

    private void checkBindingService() {
        if (this.bindingService != null) {
            return;
        }
        this.bindingService = applicationContext.getBean(BindingService.class);
    }

    @Override
    public void unbindProducer(String outputName) {
        // Removing before unbinding makes an unknown or already-unbound name a no-op; a recorded
        // binding means bindProducer already ran checkBindingService, so bindingService is set
        // here.
        Binding<?> binding = outputBindings.remove(outputName);
        if (binding != null) {
            log.debug("unbind channel :{}", outputName);
            this.bindingService.unbindProducers(outputName);
        }
    }

    @Override
    public <T> void bindConsumer(T input, String inputName) {
        Binding<?> binding = inputBindings.get(inputName);
        if (binding != null) {
            log.debug("Channel already bind,must unbind before rebind");
        } else {
            log.debug("Begin bind consumer :{}", inputName);
            checkBindingService();
            synchronized (consumerLock) {
                Collection<Binding<T>> bindings = bindingService.bindConsumer(input, inputName);
                // bindConsumer may return several bindings. Only the first one per name is
                // recorded; stop() and unbindConsumer unbind them all by name.
                bindings.forEach(bind -> inputBindings.putIfAbsent(inputName, bind));
            }
        }
    }

    @Override
    public void unbindConsumer(String inputName) {
        // Same order as unbindProducer: the map entry goes first and the service unbinds every
        // consumer binding under the name.
        Binding<?> binding = inputBindings.remove(inputName);
        if (binding != null) {
            log.debug("unbind channel :{}", inputName);
            this.bindingService.unbindConsumers(inputName);
        }
    }

    /**
     * Volatile so start, stop and isRunning called from different threads see the same flag.
     */
    private volatile boolean running;

    @Override
    public void start() {
        if (!running) {
            log.debug("Channel Factory begin Running.");
            running = true;
        }
    }

    @Override
    public void stop() {
        // Stop before start unbinds nothing; the forEach over a ConcurrentHashMap key view
        // tolerates the entry removal done inside unbindProducer and unbindConsumer.
        if (running) {
            // Unbinding by name also empties the maps, so the same names can be bound after a
            // restart.
            this.outputBindings.keySet().forEach(this::unbindProducer);
            this.inputBindings.keySet().forEach(this::unbindConsumer);
            log.debug("Channel Factory finish Running.");
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
