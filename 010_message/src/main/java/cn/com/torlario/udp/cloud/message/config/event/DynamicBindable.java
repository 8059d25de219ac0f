/*
 * Binds every input channel currently held in ChannelRegistry's dynamic-input map through the
 * binding service that is passed in, and unbinds them again by the same names. Only channels
 * registered before createAndBindInputs is called get bound, so the post-processor that fills the
 * registry must run first.
 */
package cn.com.torlario.udp.cloud.message.config.event;

import cn.com.torlario.udp.cloud.message.channel.ChannelRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binding.Bindable;
import org.springframework.cloud.stream.binding.BindingService;
import org.springframework.messaging.SubscribableChannel;

/**
 * 动态 Input
 *
 * 绑定 MessageEventHandlerPostProcessor 注册到 ChannelRegistry 中的动态 Input。
 *
 */
@Slf4j
public class DynamicBindable implements Bindable {

    @Override
    public Collection<Binding<Object>> createAndBindInputs(BindingService adapter) {
        List<Binding<Object>> bindings = new ArrayList<>();

        Map<String, SubscribableChannel> needBindInputs = ChannelRegistry.dynamicInputs();
        if (log.isDebugEnabled()) {
            log.debug("Bind dynamic inputs:{}.", needBindInputs.keySet());
        }
        // Each registry key becomes the binding name; bindConsumer can return several bindings for
        // one channel, so all of them are added to the single result list.
        needBindInputs.forEach((name, channel) -> {
            bindings.addAll(adapter.bindConsumer(channel, name));
        });
        return bindings;
    }

    @Override
    public void unbindInputs(BindingService adapter) {
        // With a null binding service nothing is unbound; otherwise every registered dynamic-input
        // name is unbound, including channels added after binding.
        if (Objects.nonNull(adapter)) {
            ChannelRegistry.dynamicInputs().keySet().forEach(adapter::unbindConsumers);
        }
    }
}
