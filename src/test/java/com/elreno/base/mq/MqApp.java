package com.elreno.base.mq;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elreno.common.bo.MqSubScribeSingleBO;
import com.elreno.common.exception.BusinessException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.springframework.context.support.GenericXmlApplicationContext;

/** The application's part of the messaging tests: its properties, consumers and local-transaction service. */
final class MqApp {

    private MqApp() {
    }

    /** A context of mq.xml with propertyConfigurer from these lines and the given beans (name, bean, ...). */
    static GenericXmlApplicationContext start(String props, Object... namesAndBeans) throws Exception {
        Properties p = new Properties();
        p.load(new StringReader("ORDER_PID=PID_ORDER\nCID_ORDER=GID_ORDER\n" + props));
        GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
        // Registered before load and refresh, so mq.xml can refer to these beans by name.
        ctx.getBeanFactory().registerSingleton("propertyConfigurer", p);
        // Arguments come in name/bean pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndBeans.length; i += 2) {
            ctx.getBeanFactory().registerSingleton((String) namesAndBeans[i], namesAndBeans[i + 1]);
        }
        ctx.load("classpath:com/elreno/base/mq/mq.xml");
        ctx.refresh();
        return ctx;
    }

    /**
     * Checks up to 300 times, 100 ms apart (about 30 s), then asserts once more.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Subscribes ORDER_TOPIC, every tag; keeps "tag:body" of each message; fails on the body "boom". */
    static class Rec implements MqCunsumer {
        /**
         * Consumer threads add while the test thread reads.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        private final String consumerId;

        Rec(String consumerId) {
            this.consumerId = consumerId;
        }

        @Override
        public MqSubScribeSingleBO subscribe() {
            MqSubScribeSingleBO bo = new MqSubScribeSingleBO();
            bo.setConsumerId(consumerId);
            bo.setTopic("ORDER_TOPIC");
            bo.setTag("*");
            return bo;
        }

        @Override
        public void execute(String tag, Object body) {
            // Recorded before the throw, so a failed delivery still shows in got.
            got.add(tag + ":" + body);
            if ("boom".equals(body)) {
                throw new IllegalStateException("boom");
            }
        }

        /**
         * Delivery order is not fixed, so tests compare sorted lists.
         */
        List<String> sorted() {
            return got.stream().sorted().collect(Collectors.toList());
        }
    }

    /** The service whose save is the local transaction; the order "bad" fails, "odd" too but not as a BusinessException. */
    static class Orders {
        final List<Object> saved = new CopyOnWriteArrayList<>();

        /**
         * Failures throw before the add, so saved holds only orders that succeeded.
         */
        void save(Object order) {
            if ("bad".equals(order)) {
                throw new BusinessException("E01", "bad order");
            }
            if ("odd".equals(order)) {
                throw new IllegalStateException("odd order");
            }
            saved.add(order);
        }
    }
}
