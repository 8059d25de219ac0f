/*
 * Static, process-wide lookup of channels by name, filled as channels are post-processed. Outputs,
 * inputs and dynamic inputs live in separate maps, so the same name may appear in each.
 */
package cn.com.torlario.udp.cloud.message.channel;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;

/**
 * channelName 与 MessageChannel之间的关系，用于ChannelProxy，Subscribe
 */
public class ChannelRegistry {
    private static final Map<String, MessageChannel> OUTPUT_CHANNELS = new ConcurrentHashMap<>();
    private static final Map<String, SubscribableChannel> INPUT_CHANNELS = new ConcurrentHashMap<>();
    private static final Map<String, SubscribableChannel> DYNAMIC_INPUTS = new ConcurrentHashMap<>();

    private ChannelRegistry(){
    }

    public static void registerOutput(String channelName, MessageChannel messageChannel) {
        // A second registration under the same name replaces the first.
        OUTPUT_CHANNELS.put(channelName, messageChannel);
    }

    public static void registerInput(String channelName, SubscribableChannel subscribableChannel) {
        INPUT_CHANNELS.put(channelName, subscribableChannel);
    }

    public static MessageChannel output(String name) {
        // Returns null for a name that was never registered.
        return OUTPUT_CHANNELS.get(name);
    }

    public static SubscribableChannel input(String name) {
        return INPUT_CHANNELS.get(name);
    }

    public static void registerDynamicInput(String input, SubscribableChannel subscribableChannel) {
        DYNAMIC_INPUTS.put(input, subscribableChannel);
    }

    public static Map<String, SubscribableChannel> dynamicInputs() {
        // Read-only view of the live map. Later registrations show through, but callers cannot
        // modify it.
        return Collections.unmodifiableMap(DYNAMIC_INPUTS);
    }
}
