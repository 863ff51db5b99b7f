package com.elreno.base.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elreno.common.exception.ResourceException;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/** ons.native=true: messages go through the cache to NativeMqListener. */
class MqNativeTest {

    static final MqApp.Rec REC = new MqApp.Rec("CID_ORDER");
    /** listed in INTERFACE_MQ_CONSUMER: if it were started it would take ORDER_TOPIC over from REC */
    static final MqApp.Rec SKIPPED = new MqApp.Rec("CID_SKIP");
    static final MqApp.Orders ORDERS = new MqApp.Orders();
    static GenericXmlApplicationContext ctx;

    @BeforeAll
    static void start() throws Exception {
        ProjectNameUtils intface = new ProjectNameUtils();
        // With exclusion on, consumer ids listed in INTERFACE_MQ_CONSUMER are not started, which
        // is why SKIPPED gets nothing.
        intface.setNeedExcludeMqConsumer(true);
        // a topic of its own per run, so no message left in the cache by an earlier run comes in
        ctx = MqApp.start("ons.native=true\nORDER_TOPIC=T_ORDER_" + System.nanoTime()
                + "\nCID_SKIP=GID_SKIP\nINTERFACE_MQ_CONSUMER=CID_X,CID_SKIP",
                "rec", REC, "skipped", SKIPPED, "isIntfaceProject", intface);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void sendsReachTheConsumerAndARolledBackOneDoesNot() throws Exception {
        MqProducer.sendMsg("ORDER_TOPIC", "A", "plain");
        MqProducer.sendMsg("ORDER_TOPIC", "B", "k1", "keyed");
        // The local transaction calls the method named "save" on ORDERS with "o1".
        MqTransactionProducer.sendMsg(ORDERS, "save", "o1", "ORDER_TOPIC", "C", "tx");
        // the local transaction fails: the sender gets its code, or the ONS client's RuntimeException
        assertEquals("E01", assertThrows(ResourceException.class, () -> MqTransactionProducer.sendMsg(ORDERS,
                "save", "bad", "ORDER_TOPIC", "D", "rolled back")).getMsgCode());
        // "odd" fails with a plain IllegalStateException, so there is no message code to compare.
        assertThrows(RuntimeException.class,
                () -> MqTransactionProducer.sendMsg(ORDERS, "save", "odd", "ORDER_TOPIC", "E", "rolled back"));

        MqApp.until(() -> REC.got.size() >= 3);
        Thread.sleep(1500); // the listener looks every 600 ms: time for a message that should not come
        assertEquals(Arrays.asList("A:plain", "B:keyed", "C:tx"), REC.sorted());
        assertEquals(Collections.emptyList(), SKIPPED.got);
        // Only "o1" is saved because both failing orders throw before being added.
        assertEquals(Collections.singletonList("o1"), ORDERS.saved);
    }
}
