/*
 * Runs the rabbit-broker binder against two virtual hosts of a local RabbitMQ, configured as
 * brokers b1 and b2, with the test methods in a fixed order. Separate connection factories,
 * independent of the application's own, look into queues, consumer counts and the dead letter
 * queue on each virtual host. The tests cover spreading events over the brokers, exactly-once
 * handling per consumer, publish confirms and acks, repeated failure ending in dead lettering, and
 * per-broker health that goes DOWN when one virtual host is removed. Each bizId carries a random
 * run suffix, so leftovers from earlier runs on the same broker cannot satisfy this run's checks.
 */
package cn.com.torlario.udp.cloud.message;

import cn.com.torlario.udp.cloud.message.consumer.annotation.MessageEventComponent;
import cn.com.torlario.udp.cloud.message.consumer.annotation.MessageEventHandler;
import cn.com.torlario.udp.cloud.message.persistent.MessageStore;
import cn.com.torlario.udp.cloud.message.util.MessageHeaderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.core.QueueInformation;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.actuate.health.CompositeHealth;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthComponent;
import org.springframework.boot.actuate.health.HealthEndpoint;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.messaging.Message;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.InstanceOfAssertFactories.STRING;

/**
 * The rabbit-broker binder over two brokers, the virtual hosts udp-b1 and udp-b2 of
 * the local RabbitMQ (guest/guest), which CI's .ci/run sets up.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MessageRabbitTest {

    /**
     * CopyOnWriteArrayList can be streamed and searched while consumer threads add to it, without
     * the manual locking the memory test needs.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    /**
     * The consumer queue for the rcons events of application svc-rabbit, which is expected on both
     * virtual hosts.
     */
    static final String QUEUE = "rcons.svc-rabbit";

    /**
     * Direct factories to each virtual host, used only for inspection; they are destroyed after
     * the context closes.
     */
    static final Map<String, CachingConnectionFactory> VHOSTS = new HashMap<>();

    static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() {
        for (String vhost : Arrays.asList("udp-b1", "udp-b2")) {
            CachingConnectionFactory factory = new CachingConnectionFactory("localhost");
            factory.setVirtualHost(vhost);
            VHOSTS.put(vhost, factory);
        }
        // Two brokers that differ only in virtual host; max-consumer-times is set to 2 for the
        // failure case, and the health details are turned on so that brokersHealth can read the
        // per-broker entries.
        context = TestApps.run(App.class, "--spring.application.name=svc-rabbit",
                "--udp.message.rabbitmq.brokers.b1.virtual-host=udp-b1",
                "--udp.message.rabbitmq.brokers.b2.virtual-host=udp-b2",
                "--udp.message.event.max-consumer-times=2",
                "--management.endpoint.health.show-details=always");
    }

    @AfterAll
    static void stop() {
        context.close();
        VHOSTS.values().forEach(CachingConnectionFactory::destroy);
    }

    @Test
    @Order(1)
    void eventsSpreadOverBrokersAndEachConsumerGetsThemOnce(CapturedOutput output) throws Exception {
        // The two events are picked so that their name hashes fall on different broker indexes.
        String first = event(0);
        String second = event(1);
        MqPublisher.publish(first, "s0" + RUN, MessageMemoryTest.item("s0" + RUN));
        MqPublisher.publish(second, "s1" + RUN, MessageMemoryTest.item("s1" + RUN));

        await(() -> LOG.containsAll(Arrays.asList("handler:s0" + RUN, "handler:s1" + RUN)));
        // The log lines show that a send went to each broker.
        assertThat(output.getOut()).contains("Choose Send Message broker：b1", "Choose Send Message broker：b2");
        // Each virtual host must have the queue with exactly one consumer, the application's own.
        for (CachingConnectionFactory vhost : VHOSTS.values()) {
            QueueInformation queue = new RabbitAdmin(vhost).getQueueInfo(QUEUE);
            assertThat(queue).isNotNull();
            assertThat(queue.getConsumerCount()).isEqualTo(1);
        }
        // Gives any duplicate delivery time to arrive before the test counts exactly one handler
        // entry per message.
        Thread.sleep(300);
        assertThat(LOG.stream().filter(("handler:s0" + RUN)::equals)).hasSize(1);
        assertThat(LOG.stream().filter(("handler:s1" + RUN)::equals)).hasSize(1);
    }

    @Test
    @Order(2)
    void confirmsReachTheStoreAndConsumedMessagesAreAcked() throws Exception {
        // one consumer per broker with prefetch 1: a later message of the event arrives only once
        // the earlier one is acked
        for (int i = 0; i < 3; i++) {
            // All three go to the same event, and so to the same broker and the same consumer.
            MqPublisher.publish("prod.rcons.acked", "a" + i + RUN, MessageMemoryTest.item("a" + i + RUN));
        }
        await(() -> LOG.containsAll(Arrays.asList("update-SEND:a0" + RUN, "update-RECEIVE:a0" + RUN,
                "handler:a1" + RUN, "handler:a2" + RUN)));

        // a receipt that keeps failing is requeued, then rejected to the dead letter queue
        MqPublisher.publish("prod.rcons.acked", "bad" + RUN, MessageMemoryTest.item("bad" + RUN));
        // The store throws on every RECEIVE save of a bad id, so the test waits for exactly three
        // receipt attempts before it looks for the message in the dead letter queue.
        await(() -> LOG.stream().filter(("save-RECEIVE:bad" + RUN)::equals).count() == 3);
        await(() -> deadLettered("bad" + RUN));
    }

    @Test
    @Order(3)
    void healthShowsEachBrokerAndGoesDownWhenOneStops() throws Exception {
        Health health = brokersHealth();
        assertThat(health.getStatus()).isEqualTo(Status.UP);
        // Exactly one detail entry per configured broker, and each carries a server version such
        // as "3.12.4".
        assertThat(health.getDetails()).containsOnlyKeys("b1", "b2");
        assertThat(((Map<?, ?>) health.getDetails().get("b1")).get("version")).asInstanceOf(STRING).matches("\\d+\\..+");
        // Deleting udp-b2 through the CLI takes broker b2 away, and the composite status has to
        // become DOWN.
        rabbitmqctl("delete_vhost", "udp-b2");
        try {
            await(() -> Status.DOWN.equals(brokersHealth().getStatus()));
        } finally {
            // Recreates the virtual host and grants full permissions, even when the wait fails, so
            // the local broker is left as the setup expects.
            rabbitmqctl("add_vhost", "udp-b2");
            rabbitmqctl("set_permissions", "-p", "udp-b2", "guest", ".*", ".*", ".*");
        }
    }

    static Health brokersHealth() {
        // Walks the health tree from the binders component to rabbit-broker; if the tree has a
        // different shape, a ClassCastException is thrown.
        HealthComponent binders = ((CompositeHealth) context.getBean(HealthEndpoint.class).health()).getComponents().get("binders");
        return (Health) ((CompositeHealth) binders).getComponents().get("rabbit-broker");
    }

    /** An event on the rcons consumer whose name routes it to broker index (0 or 1). */
    static String event(int index) {
        // Tries e0, e1 and so on until a name's hash matches; Math.abs turns the remainder -1 of a
        // negative hash code into 1, so index 0 or 1 is always reachable.
        for (int i = 0; ; i++) {
            String event = "prod.rcons.e" + i;
            if (Math.abs(event.hashCode() % 2) == index) {
                return event;
            }
        }
    }

    /**
     * Drains udp-errors.dlq on each virtual host and matches the bizKey header; each receive takes
     * the message off the queue, so messages read before a match are consumed.
     */
    static boolean deadLettered(String bizId) {
        for (CachingConnectionFactory vhost : VHOSTS.values()) {
            RabbitTemplate template = new RabbitTemplate(vhost);
            org.springframework.amqp.core.Message message;
            while ((message = template.receive("udp-errors.dlq")) != null) {
                if (bizId.equals(message.getMessageProperties().getHeader("bizKey"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the rabbitmqctl CLI with the given arguments and its output shown on the console, and
     * fails if it does not finish within 60 s.
     */
    static void rabbitmqctl(String... args) throws Exception {
        List<String> command = new ArrayList<>(Collections.singletonList("rabbitmqctl"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
    }

    /**
     * Polls every 50 ms for up to 20 s; met keeps the result of the last evaluation, so the
     * assertion reuses that check instead of evaluating the condition again.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertThat(met).isTrue();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(App.Handlers.class)
    static class App {

        @MessageEventComponent
        static class Handlers {
            @MessageEventHandler("*.rcons.*")
            public void on(MessageMemoryTest.Item item) {
                LOG.add("handler:" + item.id);
            }
        }

        @Bean
        MessageStore recordingStore() {
            return new MessageStore() {
                @Override
                public void saveMessage(Message<?> message, String messageType) {
                    String bizId = MessageHeaderUtils.bizSeq(message);
                    LOG.add("save-" + messageType + ":" + bizId);
                    // Only receipts of ids starting with "bad" fail, so the ack test's messages
                    // are stored normally.
                    if ("RECEIVE".equals(messageType) && bizId.startsWith("bad")) {
                        throw new IllegalStateException("store refused " + bizId);
                    }
                }

                @Override
                public void updateStatus(Message<?> message, String messageType) {
                    LOG.add("update-" + messageType + ":" + MessageHeaderUtils.bizSeq(message));
                }
            };
        }
    }
}
