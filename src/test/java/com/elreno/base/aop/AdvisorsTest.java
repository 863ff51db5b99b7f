/*
 * Tests the advice an application gets from aop-context.xml by calling a Svc bean taken from the
 * Spring context and checking the codes written into its responses. Each Svc method throws an
 * exception argument, returns a response argument unchanged, or else returns an empty response, so
 * every call drives one advisor path: default success codes, codes taken from exceptions,
 * validation failures, or codes translated through the Svc.Codes tables. The logging tests capture
 * System.err and look for lines that start with the traceId attachment from Dubbo's RpcContext.
 * The context is built once for the class and closed after all tests.
 */
package com.elreno.base.aop;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.dubbo.rpc.RpcContext;
import com.aliyun.openservices.ons.api.Message;
import com.elreno.base.dict.util.ApplicationContextUtil;
import com.elreno.base.util.LogUtils;
import com.elreno.common.annotation.BusiRequest;
import com.elreno.common.bo.RspInfoBO;
import com.elreno.common.busi.bo.RspBusiBaseBO;
import com.elreno.common.exception.BusinessException;
import com.elreno.common.exception.ParametersException;
import com.elreno.common.exception.ResourceException;
import com.elreno.common.intfce.bo.RspIntfceBaseBO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The advisors as an application applies them (aop-context.xml), over Svc. */
class AdvisorsTest {

    private static ClassPathXmlApplicationContext ctx;
    private static Svc svc;

    /**
     * These fields are only read for their annotations by request(); E1 has entries in Svc.Codes,
     * while E9 has none.
     */
    @BusiRequest(key = "E1", desc = "d1")
    private String mapped;
    @BusiRequest(key = "E9", desc = "d9")
    private String unmapped;

    @BeforeAll
    static void start() {
        ctx = new ClassPathXmlApplicationContext("aop-context.xml");
        svc = ctx.getBean(Svc.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @AfterEach
    void clearRpcContext() {
        // RpcContext attachments belong to the thread, so removing them keeps a traceId set in one
        // test out of the next.
        RpcContext.removeContext();
    }

    @Test
    void exceptionAdvisorFillsCodes() {
        // A null result becomes a new response with the success code. A returned response that
        // already has a code keeps it, and its description stays null.
        assertEquals("0000 操作成功！", codeOf(svc.info(null)));
        RspInfoBO set = new RspInfoBO();
        set.setRespCode("1234");
        assertEquals("1234 null", codeOf(svc.info(set)));
    }

    @Test
    void exceptionAdvisorAnswersErrors() {
        assertEquals("5555 busy", codeOf(svc.info(new ResourceException("5555", "busy"))));
        // The empty outer code makes the advisor take the cause's code "6666", while the
        // description stays the outer message.
        assertEquals("6666 tx", codeOf(svc.info(new ResourceException("", "tx", new ResourceException("6666", "in")))));
        // A null code falls back to 8888 and keeps the message. A BusinessException on this method
        // gets the generic system error instead of its own code and message.
        assertEquals("8888 none", codeOf(svc.info(new ResourceException(null, "none"))));
        assertEquals("8888 系统异常！", codeOf(svc.info(new BusinessException("5555", "busi"))));
    }

    @Test
    void validationAdvisorRefusesBrokenAuthTokenArguments() {
        Svc.Req req = new Svc.Req();
        req.name = "n";
        // A Plain argument passes even though its name is null, because @AuthToken is not
        // inherited.
        assertEquals("0000", svc.info(req).getRespCode());
        assertEquals("0000", svc.info(new Svc.Plain()).getRespCode());
        req.name = null;
        req.code = "long";
        RspInfoBO rsp = svc.info(req);
        // Both violations are gathered into one description after the fixed prefix, which is why
        // the test checks for both messages.
        assertEquals("7777", rsp.getRespCode());
        assertTrue(rsp.getRespDesc().startsWith("入参校验失败: "), rsp.getRespDesc());
        assertTrue(rsp.getRespDesc().contains("name missing;") && rsp.getRespDesc().contains("code too long;"));
        // On atom, whose return type is not a response, the same failure is thrown as a
        // ParametersException with that code.
        assertEquals("7777", assertThrows(ParametersException.class, () -> svc.atom(req)).getMsgCode());
    }

    @Test
    void busiAopAdvisorFillsCodes() {
        assertEquals("0000 成功", codeOf(svc.busi(null)));
        RspBusiBaseBO set = new RspBusiBaseBO();
        set.setRespCode("1234");
        assertEquals("1234 null", codeOf(svc.busi(set)));
    }

    @Test
    void busiAopAdvisorAnswersInnerCodes() throws Exception {
        // E1 is translated to the inner code I1 through Svc.Codes, E9 has no entry and keeps its
        // own code, and an empty code takes the cause's E2.
        assertEquals("I1 m", codeOf(svc.busi(new BusinessException("E1", "m"))));
        assertEquals("E9 m", codeOf(svc.busi(new BusinessException("E9", "m"))));
        assertEquals("E2 m", codeOf(svc.busi(new BusinessException("", "m", new BusinessException("E2", "c")))));
        // A RuntimeException that is not a BusinessException, on a method returning RspInfoBO,
        // gets 8888 with the generic failure text.
        assertEquals("8888 失败", codeOf(svc.busiInfo(new IllegalStateException())));
        BusiAopAdvisor advisor = ctx.getBean(BusiAopAdvisor.class);
        // For a mapped key, bulidRspObj uses both the inner code and the inner description; for an
        // unmapped key, the annotation's own key and desc.
        assertEquals("I1 inner desc", codeOf(advisor.bulidRspObj(request("mapped"), RspBusiBaseBO.class)));
        assertEquals("E9 d9", codeOf(advisor.bulidRspObj(request("unmapped"), RspBusiBaseBO.class)));
    }

    @Test
    void intfceAopAdvisorFillsCodes() {
        assertEquals("0000 成功", codeOf(svc.intfce(null)));
        RspIntfceBaseBO set = new RspIntfceBaseBO();
        set.setRespCode("1234");
        assertEquals("1234 null", codeOf(svc.intfce(set)));
    }

    @Test
    void intfceAopAdvisorAnswersOuterCodes() throws Exception {
        // The interface advisor uses the outer table instead, so E1 becomes O1 while the message
        // is kept.
        assertEquals("O1 m", codeOf(svc.intfce(new BusinessException("E1", "m"))));
        assertEquals("E9 m", codeOf(svc.intfce(new BusinessException("E9", "m"))));
        assertEquals("8888 失败", codeOf(svc.intfceInfo(new IllegalStateException())));
        IntfceAopAdvisor advisor = ctx.getBean(IntfceAopAdvisor.class);
        // The outer table holds no description, so the mapped code O1 is paired with the
        // annotation's desc d1.
        assertEquals("O1 d1", codeOf(advisor.bulidRspObj(request("mapped"), RspIntfceBaseBO.class)));
    }

    @Test
    void atomAdvisorRethrowsAndLogLinesCarryTheTraceId() throws Throwable {
        RuntimeException boom = new IllegalStateException("boom");
        String log = stderrOf(() -> {
            // Set inside the captured block so the log lines of all four calls carry T-1.
            RpcContext.getContext().setAttachment("traceId", "T-1");
            assertEquals("ok", svc.atom(null));
            assertSame(boom, assertThrows(IllegalStateException.class, () -> svc.atom(boom)));
            svc.busi(boom);
            svc.intfce(boom);
        });
        // Only presence is checked, not order: each of the three advised methods must have written
        // a line with each of the markers 1, 2 and 0 after its traceId and qualified method name.
        for (String line : new String[] {"atom|1|", "atom|2|", "atom|0|", "busi|1|", "busi|0|", "busi|2|",
                "intfce|1|", "intfce|0|", "intfce|2|"}) {
            assertTrue(log.contains("T-1|" + Svc.class.getName() + "." + line), line + " in " + log);
        }
        // an error record is one line, the stack trace in it
        String error = Arrays.stream(log.split("\n")).filter(l -> l.contains("atom|0|")).findFirst().get();
        // The stack trace sits in the same line, its frames separated by tabs, so the first frame
        // after the message is this test class.
        assertTrue(error.contains("IllegalStateException: boom\tat " + AdvisorsTest.class.getName()));
    }

    @Test
    void mqLogLinesTakeTheTraceIdFromRpcContextElseEagleEye() throws Throwable {
        Message msg = new Message("topic", "tag", "key", new byte[0]);
        msg.setMsgID("M1");
        String log = stderrOf(() -> {
            RpcContext.getContext().setAttachment("traceId", "T-2");
            LogUtils.printMQProducerLog("P", "send", msg, "body");
            // Once the context is removed, the error line cannot use an RpcContext traceId and
            // prints null instead.
            RpcContext.removeContext();
            LogUtils.printMQErrorLog("P", "send", msg, "body", new IllegalStateException());
        });
        assertTrue(log.contains("T-2|M1|P.send|1|1|"), log);
        // edas-sdk's EagleEye has no trace outside a traced call: null
        assertTrue(log.contains("null|M1|P.send|1|0|"), log);
    }

    @Test
    void applicationContextUtilGivesBeansByName() {
        // The static utility must return the same singleton instance the context holds.
        assertSame(ctx.getBean("cacheService"), ApplicationContextUtil.getBean("cacheService"));
    }

    /**
     * Reads both properties by name, so one helper serves RspInfoBO, RspBusiBaseBO and
     * RspIntfceBaseBO; an unset value prints as "null".
     */
    private static String codeOf(Object rsp) {
        BeanWrapperImpl w = new BeanWrapperImpl(rsp);
        return w.getPropertyValue("respCode") + " " + w.getPropertyValue("respDesc");
    }

    private BusiRequest request(String field) throws NoSuchFieldException {
        // Reads the annotation from this class's own field by name, so the names must match the
        // fields declared above.
        return getClass().getDeclaredField(field).getAnnotation(BusiRequest.class);
    }

    private static String stderrOf(Executable run) throws Throwable {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An autoflushing UTF-8 stream, so the text decoded below matches what was written,
        // including the Chinese descriptions.
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            run.execute();
        } finally {
            // Restored in finally, so a failing assertion inside the block does not leave
            // System.err redirected.
            System.setErr(err);
        }
        return out.toString("UTF-8");
    }
}
