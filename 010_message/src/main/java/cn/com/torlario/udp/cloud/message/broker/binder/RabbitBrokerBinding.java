/*
 * Composite binding for one destination bound on several brokers at once. Lifecycle calls (start,
 * stop, pause, resume, unbind) are forwarded to every per-broker binding in the map. The input
 * flag records whether it was built for a consumer (true) or a producer (false).
 */
package cn.com.torlario.udp.cloud.message.broker.binder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.cloud.stream.binder.Binding;
import org.springframework.messaging.MessageChannel;

/**
 * rabbit broker binding
 *
 */
public class RabbitBrokerBinding implements Binding<MessageChannel> {

    private final String name;

    private final Map<String, Binding<MessageChannel>> bindings;

    private final boolean input;

    public RabbitBrokerBinding(String name, Map<String, Binding<MessageChannel>> bindings, boolean input) {
        this.name = name;
        this.bindings = bindings;
        this.input = input;
    }

    @Override
    public Map<String, Object> getExtendedInfo() {
        // Merges every broker's extended info into one map; when two brokers report the same key,
        // the one visited later in map iteration order wins.
        return bindings.values().stream()
            .map(Binding::getExtendedInfo)
            .collect(HashMap::new, HashMap::putAll, Map::putAll);
    }

    @Override
    public void start() {
        bindings.values().forEach(Binding::start);
    }

    @Override
    public void stop() {
        bindings.values().forEach(Binding::stop);
    }

    @Override
    public void pause() {
        bindings.values().forEach(Binding::pause);
    }

    @Override
    public void resume() {
        bindings.values().forEach(Binding::resume);
    }

    @Override
    public boolean isRunning() {
        // Running only if every broker binding is running. With an empty map, allMatch returns
        // true.
        return bindings.values().stream().allMatch(Binding::isRunning);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void unbind() {
        bindings.values().forEach(Binding::unbind);
    }

    public boolean isInput() {
        return input;
    }
}
