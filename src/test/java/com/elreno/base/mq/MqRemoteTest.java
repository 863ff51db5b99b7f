/*
 * Runs the ONS producers and MqMessageListener against a RocketMQ name server and broker started
 * in this JVM, then inspects the cache records the messaging code keeps. start brings up the name
 * server before the broker that registers with it. Both come up before the Spring context whose
 * clients connect to that address, and stop closes them in reverse. One test sends plain, keyed
 * and transactional messages and checks delivery to two consumer groups and the consume marks. The
 * other tests call the listener and TransactionCheckListenerImpl directly with hand-made messages
 * to check retries, in-progress marks and transaction-check answers.
 */
package com.elreno.base.mq;

import static com.elreno.base.mq.MqConstants.MQ_PREFIX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.elreno.base.util.SerializeUtils;
import com.elreno.common.cache.service.CacheService;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/** ons.native=false: the ONS client on a RocketMQ name server and broker that the test starts on 127.0.0.1. */
class MqRemoteTest {

    /**
     * Each recorder keeps tag:body in arrival order; sorted() removes the dependence on delivery
     * order.
     */
    static final MqApp.Rec REC = new MqApp.Rec("CID_ORDER");
    /** a second group on the same topic and tags: it gets every message too */
    static final MqApp.Rec AUDIT = new MqApp.Rec("CID_AUDIT");
    /** REC's marks of consumed messages: the prefix, its consumer id, the message id */
    static final String MINE = MQ_PREFIX + "CID_ORDER:";
    /**
     * Collects the orders whose local transaction succeeded; "bad" never lands here.
     */
    static final MqApp.Orders ORDERS = new MqApp.Orders();
    static NamesrvController namesrv;
    static BrokerController broker;
    static GenericXmlApplicationContext ctx;
    /**
     * Taken from the context so the test reads and writes the same cache the listener and checker
     * use.
     */
    static CacheService cache;

    @BeforeAll
    static void start() throws Exception {
        // Fixed default ports, which system properties can override, because the broker needs the
        // name server's address before it starts.
        int nsPort = Integer.getInteger("test.rocketmq.namesrv.port", 19876);
        int port = Integer.getInteger("test.rocketmq.broker.port", 19911);
        // as NamesrvStartup / BrokerStartup do: without the version the name server drops the broker's topics
        System.setProperty("rocketmq.remoting.version", String.valueOf(MQVersion.CURRENT_VERSION));
        System.setProperty("tls.server.mode", "disabled"); // plain TCP; TLS would want BouncyCastle's pkix
        NettyServerConfig ns = new NettyServerConfig();
        // The name server listens on nsPort, the address given to both the broker and the ONS
        // clients.
        ns.setListenPort(nsPort);
        namesrv = new NamesrvController(new NamesrvConfig(), ns);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig bc = new BrokerConfig();
        // Both broker addresses are loopback, so the clients reach it on this machine.
        bc.setBrokerIP1("127.0.0.1");
        bc.setBrokerIP2("127.0.0.1");
        bc.setNamesrvAddr("127.0.0.1:" + nsPort);
        // Topics and subscription groups are created on first use, so T_ORDER and both consumer
        // groups need no setup.
        bc.setAutoCreateTopicEnable(true);
        bc.setAutoCreateSubscriptionGroup(true);
        NettyServerConfig bs = new NettyServerConfig();
        bs.setListenPort(port);
        MessageStoreConfig store = new MessageStoreConfig();
        // A fresh store directory under target for each run, so no message from an earlier run is
        // replayed.
        String dir = Files.createTempDirectory(Paths.get("target"), "rocketmq").toAbsolutePath().toString();
        store.setStorePathRootDir(dir);
        store.setStorePathCommitLog(dir + "/commitlog");
        // 16 << 20 is 16 MB per commit log file.
        store.setMappedFileSizeCommitLog(16 << 20); // not the 1 GB default
        // The HA port is one above the listen port so the two never collide.
        store.setHaListenPort(port + 1);
        broker = new BrokerController(bc, bs, new NettyClientConfig(), store);
        broker.initialize();
        broker.start();

        // ORDER_TOPIC resolves to T_ORDER through the properties, and CID_AUDIT gives the second
        // recorder its own group.
        ctx = MqApp.start("ons.native=false\nORDER_TOPIC=T_ORDER\nmq.NAMESRV_ADDR=127.0.0.1:" + nsPort
                + "\nons.AccessKey=ak\nons.SecretKey=sk\nCID_AUDIT=GID_AUDIT", "rec", REC, "audit", AUDIT);
        cache = ctx.getBean(CacheService.class);
    }

    @AfterAll
    static void stop() {
        // The context closes first so its clients stop before the broker and name server they use.
        ctx.close();
        broker.shutdown();
        namesrv.shutdown();
    }

    @Test
    void sendsReachTheConsumerOnceAndTheTransactionStatusIsCached() throws Exception {
        // Marks already present are recorded so that only this test's marks remain after
        // removeAll.
        Set<String> before = cache.getkeys(MINE + "*");
        MqProducer.sendMsg("ORDER_TOPIC", "A", "plain");
        MqProducer.sendMsg("ORDER_TOPIC", "B", "k1", "keyed");
        MqTransactionProducer.sendMsg(ORDERS, "save", "o1", "ORDER_TOPIC", "C", "tx");
        // a body over the client's 4 MB: the send fails, and the sender is told
        assertThrows(RuntimeException.class, () -> MqProducer.sendMsg("ORDER_TOPIC", "G", "x".repeat(5 << 20)));
        // the local method fails: ONS rolls the message back and says so
        assertThrows(RuntimeException.class,
                () -> MqTransactionProducer.sendMsg(ORDERS, "save", "bad", "ORDER_TOPIC", "D", "rolled back"));

        // Each group must receive all three messages; the exact lists below show that the
        // rolled-back D and the oversized G never arrived.
        MqApp.until(() -> REC.got.size() >= 3 && AUDIT.got.size() >= 3);
        assertEquals(Arrays.asList("A:plain", "B:keyed", "C:tx"), REC.sorted());
        assertEquals(REC.sorted(), AUDIT.sorted());
        assertEquals(Collections.singletonList("o1"), ORDERS.saved);

        // each message consumed is marked under its id; the transactional one's send status is under its bare id
        Set<String> ids = cache.getkeys(MINE + "*");
        ids.removeAll(before);
        // Three new marks, one for each message delivered to REC's group.
        assertEquals(3, ids.size());
        // Waited for rather than read once, since delivery to the recorder is observed before the
        // marks may have settled.
        MqApp.until(() -> ids.stream().allMatch(k -> MqConstants.CONSUMER_STATUS_SUCCESS.equals(cache.get(k))));
        // Stripping MINE gives the bare message id; only the transactional C has a send status
        // there, hence a count of 1.
        assertEquals(1, ids.stream().map(k -> cache.get(k.substring(MINE.length())))
                .filter(MqConstants.PRODUCT_SEND_STATUS_SUCCESS::equals).count());

        // a message id already consumed is not consumed again
        MqMessageListener listener = new MqMessageListener(cache, REC, "*");
        // Replaying each consumed id with a new body is acknowledged with CommitMessage but never
        // reaches REC, whose count stays 3.
        for (String k : ids) {
            assertEquals(Action.CommitMessage, listener.consume(message(k.substring(MINE.length()), "again"), null));
        }
        assertEquals(3, REC.got.size());
    }

    @Test
    void listenerRetriesAFailedMessageAndWaitsForOneInProgress() {
        // Same consumer id as REC, so marks are written under MINE, but this recorder's list
        // starts empty.
        MqApp.Rec rec = new MqApp.Rec("CID_ORDER");
        MqMessageListener listener = new MqMessageListener(cache, rec, "*");
        String id = "F" + System.nanoTime();
        // "boom" makes execute throw, so the listener asks for ReconsumeLater and marks the id as
        // failed; the next delivery of that id is consumed normally.
        assertEquals(Action.ReconsumeLater, listener.consume(message(id, "boom"), null));
        assertEquals(MqConstants.CONSUMER_STATUS_FAILURE, cache.get(MINE + id));
        assertEquals(Action.CommitMessage, listener.consume(message(id, "fixed"), null));
        assertEquals(Arrays.asList("A:boom", "A:fixed"), rec.got);

        // An in-progress mark on an id makes the listener ask for a later retry without calling
        // execute, so rec still has two entries.
        cache.put(MINE + id + "P", MqConstants.CONSUMER_STATUS_UPDATE, 60);
        assertEquals(Action.ReconsumeLater, listener.consume(message(id + "P", "busy"), null));
        assertEquals(2, rec.got.size());
    }

    @Test
    void checkerAnswersFromTheCache() {
        TransactionCheckListenerImpl checker = ctx.getBean(TransactionCheckListenerImpl.class);
        String id = "T" + System.nanoTime();
        // A cached success is answered as commit and a cached failure as rollback, and in both
        // cases the entry is removed.
        cache.put(id + "ok", MqConstants.PRODUCT_SEND_STATUS_SUCCESS, 60);
        assertEquals(TransactionStatus.CommitTransaction, checker.check(message(id + "ok", "")));
        assertNull(cache.get(id + "ok"));
        cache.put(id + "no", MqConstants.PRODUCT_SEND_STATUS_FAILURE, 60);
        assertEquals(TransactionStatus.RollbackTransaction, checker.check(message(id + "no", "")));
        assertNull(cache.get(id + "no"));

        // not known yet: asked again later, while the mark of the first check lasts
        assertEquals(TransactionStatus.Unknow, checker.check(message(id, "")));
        assertEquals(MqConstants.PRODUCT_SEND_STATUS_TIMETOOLONG, cache.get("C_" + id));
        assertEquals(TransactionStatus.Unknow, checker.check(message(id, "")));
        // a mark without time left: given up
        cache.put("C_" + id + "old", MqConstants.PRODUCT_SEND_STATUS_TIMETOOLONG);
        assertEquals(TransactionStatus.RollbackTransaction, checker.check(message(id + "old", "")));
    }

    /**
     * Every message is on T_ORDER with tag A and a serialized string body; the id is set by hand
     * so each test controls its cache keys.
     */
    private static Message message(String id, String body) {
        Message m = new Message("T_ORDER", "A", SerializeUtils.serialize(body));
        m.setMsgID(id);
        return m;
    }
}
