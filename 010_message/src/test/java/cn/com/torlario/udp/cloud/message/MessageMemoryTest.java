/*
 * Starts one Spring Boot application for the whole class and sends the cons, slow and sub events
 * through the in-process memory binder. The tests check the publishing forms, dropping of
 * unmatched events, concurrency overrides, typed subclass handlers, store and interceptor order,
 * isolation of a failing handler, and delays. A recording MessageStore, two ordered interceptors
 * and the handlers all append to the shared LOG, and each test filters LOG by its own bizIds, so
 * the tests do not interfere with each other. Consumption is asynchronous, so the tests poll LOG
 * or the captured output until a ten-second deadline before they assert.
 */
package cn.com.torlario.udp.cloud.message;

import cn.com.torlario.udp.cloud.message.consumer.annotation.MessageEventComponent;
import cn.com.torlario.udp.cloud.message.consumer.annotation.MessageEventHandler;
import cn.com.torlario.udp.cloud.message.consumer.interceptor.AbstractMessageEventInterceptor;
import cn.com.torlario.udp.cloud.message.consumer.interceptor.MessageEventInterceptor;
import cn.com.torlario.udp.cloud.message.consumer.interceptor.MessageEventInterceptorChain;
import cn.com.torlario.udp.cloud.message.exception.MessageException;
import cn.com.torlario.udp.cloud.message.listener.AbstractMessageEventHandler;
import cn.com.torlario.udp.cloud.message.persistent.MessageStore;
import cn.com.torlario.udp.cloud.message.util.MessageHeaderUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;
import org.springframework.messaging.Message;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Events published and consumed in one process through the memory binder.
 */
@ExtendWith(OutputCaptureExtension.class)
class MessageMemoryTest {

    /** "what:bizId" entries from the store, the interceptors and the handlers, in call order. */
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    /**
     * Shared by all tests and closed once after the last test.
     */
    static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() {
        // The memory patterns keep these three event families in-process; the per-event setting
        // gives slow.work a concurrency of 2, which overrides the annotation's 1.
        context = TestApps.run(App.class, "--spring.application.name=svc",
                "--udp.message.event.memory=*.cons.*,*.slow.*,*.sub.*",
                "--udp.message.event.events[*.slow.work].concurrency=2");
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void publishFormsSendTheEvent() throws Exception {
        // Covers four publishing forms: with and without persistence, each by explicit event name
        // and by a MessageEvent built from consumer and action.
        MqPublisher.publish("prod.cons.created", "p1", item("p1"));
        MessageEvent<Item> event = MessageEvent.of(item("p2")).setConsumer("cons").setAction("created").setBizId("p2");
        // The event prefix comes from spring.application.name, so consumer "cons" and action
        // "created" resolve to "svc.cons.created".
        assertThat(MqPublisher.resolveEvent(event)).isEqualTo("svc.cons.created");
        MqPublisher.publish(event);
        MqPublisher.publishWithoutPersist("prod.cons.created", "p3", item("p3"));
        MqPublisher.publishWithoutPersist(MessageEvent.of(item("p4")).setConsumer("cons").setAction("created").setBizId("p4"));

        awaitLog("handler:p1", "handler:p2", "handler:p3", "handler:p4");
        // p3 skipped persistence, so it has no save or update entries: only the two interceptors,
        // in @Order order, and then the handler.
        assertThat(entriesFor("p3")).containsExactly("first:p3", "second:p3", "handler:p3");
        // A name with two parts, instead of the a.b.c form, is expected to throw MessageException.
        assertThatThrownBy(() -> MqPublisher.publish("prod.cons", "x", item("x"))).isInstanceOf(MessageException.class);
    }

    @Test
    void eventNoHandlerMatchesIsDropped(CapturedOutput output) throws Exception {
        // Only *.cons.created has a handler, so "deleted" matches nothing.
        MqPublisher.publish("prod.cons.deleted", "u1", item("u1"));
        awaitOutput(output, "event:prod.cons.deleted not exists listener");
        // The send side is still saved and confirmed, but a dropped event leaves no RECEIVE
        // entries and no interceptor or handler entries.
        assertThat(entriesFor("u1")).containsExactly("save-SEND:u1", "update-SEND:u1");
    }

    @Test
    void eventSettingsOverrideAnnotationConcurrency() throws Exception {
        // The four messages go out without persistence; each one sleeps 300 ms in the handler, so
        // overlapping runs show the real concurrency.
        for (int i = 0; i < 4; i++) {
            MqPublisher.publishWithoutPersist("prod.slow.work", "s" + i, item("s" + i));
        }
        assertThat(App.SLOW_DONE.await(10, TimeUnit.SECONDS)).isTrue();
        // A peak of exactly 2 shows that the property won over the annotation's concurrency of 1.
        // SLOW_DONE is static and counts down only once, so this check holds for one run per
        // class.
        assertThat(App.SLOW_MAX.get()).isEqualTo(2);
    }

    @Test
    void subclassHandlerGetsItsType() throws Exception {
        // JSON bytes reach handleMessage(Item), found as the erased handleMessage(Object) bridge
        MqPublisher.publish("prod.sub.order", "h1", "{\"id\":\"h1\"}".getBytes(StandardCharsets.UTF_8));
        awaitLog("sub:h1");
    }

    @Test
    void storeAndInterceptorsRunAroundTheHandler() throws Exception {
        // The context holds just one MessageStore, the recording one defined below, so every save
        // and update in LOG comes from it.
        assertThat(context.getBeansOfType(MessageStore.class)).containsOnlyKeys("recordingStore");
        MqPublisher.publish("prod.cons.created", "i1", item("i1"));
        awaitLog("update-RECEIVE:i1");
        // Expected order for one persisted message: save and confirm on the send side, save on
        // receipt, interceptors by @Order, the handler, then the update on the receive side.
        assertThat(entriesFor("i1")).containsExactly("save-SEND:i1", "update-SEND:i1", "save-RECEIVE:i1",
                "first:i1", "second:i1", "handler:i1", "update-RECEIVE:i1");

        // a handler that throws: logged, its receipt stays unconfirmed, later messages still flow
        Item failing = item("f1");
        // A negative amount makes the created handler throw.
        failing.amount = -1;
        MqPublisher.publish("prod.cons.created", "f1", failing);
        MqPublisher.publish("prod.cons.created", "f2", item("f2"));
        // f2 is published after f1, so waiting for f2's update shows that delivery went on after
        // the failure.
        awaitLog("update-RECEIVE:f2", "handler:f1");
        // This is checked once f2 has been confirmed, by which time f1's handler has already run
        // and thrown.
        assertThat(entriesFor("f1")).doesNotContain("update-RECEIVE:f1");
    }

    @Test
    void delayedMessageArrivesAfterTheDelay() throws Exception {
        long start = System.nanoTime();
        // The last argument asks for a 500 ms delay, and the elapsed time measured from before the
        // publish must be at least that.
        MqPublisher.publish("prod.cons.created", "d1", item("d1"), true, 500);
        awaitLog("handler:d1");
        assertThat(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)).isGreaterThanOrEqualTo(500);
    }

    static Item item(String id) {
        Item item = new Item();
        item.id = id;
        item.amount = 1;
        return item;
    }

    /**
     * A Collections.synchronizedList has to be locked by hand while it is streamed; without the
     * lock, a concurrent add from a consumer thread could break the iteration.
     */
    static List<String> entriesFor(String bizId) {
        synchronized (LOG) {
            return LOG.stream().filter(entry -> entry.endsWith(":" + bizId)).collect(Collectors.toList());
        }
    }

    /**
     * Polls every 20 ms for up to 10 s; the final assertion then reports which entries are missing
     * if the deadline passed.
     */
    static void awaitLog(String... entries) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!LOG.containsAll(Arrays.asList(entries)) && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertThat(LOG).contains(entries);
    }

    /**
     * Same polling as awaitLog, but over the captured standard output.
     */
    static void awaitOutput(CapturedOutput output, String text) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!output.getOut().contains(text) && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertThat(output.getOut()).contains(text);
    }

    public static class Item {
        public String id;
        public int amount;
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({App.Handlers.class, App.SubHandler.class})
    static class App {
        // These counters are static because the handler beans are created by Spring, while the
        // test reads them directly.
        static final AtomicInteger SLOW_IN_FLIGHT = new AtomicInteger();
        static final AtomicInteger SLOW_MAX = new AtomicInteger();
        static final CountDownLatch SLOW_DONE = new CountDownLatch(4);

        @MessageEventComponent
        static class Handlers {
            @MessageEventHandler("*.cons.created")
            public void created(Item item) {
                LOG.add("handler:" + item.id);
                if (item.amount < 0) {
                    throw new IllegalStateException("refused " + item.id);
                }
            }

            @MessageEventHandler(value = "*.slow.work", concurrency = 1)
            public void slow(Item item) throws InterruptedException {
                // Records the peak number of handlers in flight: when a second handler enters,
                // incrementAndGet returns 2, and max(previous, 2) stores 2.
                SLOW_MAX.accumulateAndGet(SLOW_IN_FLIGHT.incrementAndGet(), Math::max);
                Thread.sleep(300);
                SLOW_IN_FLIGHT.decrementAndGet();
                SLOW_DONE.countDown();
            }
        }

        static class SubHandler extends AbstractMessageEventHandler<Item> {
            @Override
            public void handleMessage(Item message) {
                LOG.add("sub:" + message.id);
            }

            @Override
            public String eventName() {
                // A fixed event name with no wildcards, which the sub.* memory pattern sends to
                // this handler.
                return "prod.sub.order";
            }
        }

        @Bean
        MessageStore recordingStore() {
            return new MessageStore() {
                @Override
                public void saveMessage(Message<?> message, String messageType) {
                    // bizSeq returns the bizId given at publish time, as the expected
                    // "save-SEND:p1" entries show.
                    LOG.add("save-" + messageType + ":" + MessageHeaderUtils.bizSeq(message));
                }

                @Override
                public void updateStatus(Message<?> message, String messageType) {
                    LOG.add("update-" + messageType + ":" + MessageHeaderUtils.bizSeq(message));
                }
            };
        }

        // Second is declared before First; the expected log has first before second, so the @Order
        // on the classes decides the chain order, not the order of the bean methods.
        @Bean
        Second second() {
            return new Second();
        }

        @Bean
        First first() {
            return new First();
        }

        @Order(1)
        static class First implements MessageEventInterceptor {
            @Override
            public void doHandle(Message<?> message, MessageEventInterceptorChain chain) {
                LOG.add("first:" + MessageHeaderUtils.bizSeq(message));
                // Passes the message on; the expected log has the handler entry only after both
                // interceptor entries.
                chain.doHandle(message);
            }
        }

        @Order(2)
        static class Second extends AbstractMessageEventInterceptor {
            @Override
            public void doHandle(Message<?> message, MessageEventInterceptorChain chain) {
                LOG.add("second:" + MessageHeaderUtils.bizSeq(message));
                // Continues through the abstract base's doHandle, and the expected log shows that
                // this still reaches the handler.
                super.doHandle(message, chain);
            }
        }
    }
}
