package com.elreno.base.aop;

import com.elreno.common.aop.AuthToken;
import com.elreno.common.bo.RspInfoBO;
import com.elreno.common.busi.bo.RspBusiBaseBO;
import com.elreno.common.cache.service.CacheExecuterService;
import com.elreno.common.intfce.bo.RspIntfceBaseBO;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/** The application's part: a service the advisors wrap (it throws an exception argument, returns a response argument as is, else an empty one), its argument and the exception-code table. */
public class Svc {

    /**
     * The casts fail with ClassCastException if the argument is an object of another response
     * type.
     */
    public RspInfoBO info(Object a) { return (RspInfoBO) act(a, new RspInfoBO()); }

    public RspBusiBaseBO busi(Object a) { return (RspBusiBaseBO) act(a, new RspBusiBaseBO()); }

    public RspInfoBO busiInfo(Object a) { return (RspInfoBO) act(a, new RspInfoBO()); }

    public RspIntfceBaseBO intfce(Object a) { return (RspIntfceBaseBO) act(a, new RspIntfceBaseBO()); }

    public RspInfoBO intfceInfo(Object a) { return (RspInfoBO) act(a, new RspInfoBO()); }

    public String atom(Object a) {
        // atom passes a null empty response, so it returns "ok" unless the argument is an
        // exception.
        act(a, null);
        return "ok";
    }

    /**
     * An exception argument is thrown. null and Req give the empty response, and any other
     * argument is returned as is.
     */
    private static Object act(Object a, Object empty) {
        if (a instanceof RuntimeException) {
            throw (RuntimeException) a;
        }
        return a == null || a instanceof Req ? empty : a;
    }

    /**
     * Validation applies only to classes carrying this annotation directly.
     */
    @AuthToken
    public static class Req {
        @NotNull(message = "name missing;")
        public String name;
        /**
         * The limit is three characters, so "long", with four, fails.
         */
        @Size(max = 3, message = "code too long;")
        public String code;
    }

    /** Not validated: @AuthToken is not inherited. */
    public static class Plain extends Req {
    }

    /** E1 has an outer and an inner code; other codes have none. */
    public static class Codes implements CacheExecuterService<Map<String, String>> {
        @Override
        public Map<String, String> getParamFromDb(String... keys) {
            // keys[0] is the error code. Any code other than E1 gives null, which getCodeMap turns
            // into an empty map.
            return "E1".equals(keys[0]) ? map("outerCode", "O1") : null;
        }

        @Override
        public Map<String, String> getInnerParamFromDb(String... keys) {
            // The map is built on every call but returned only for E1.
            Map<String, String> m = map("innerCode", "I1");
            m.put("innerCodeDesc", "inner desc");
            return "E1".equals(keys[0]) ? m : null;
        }

        private static Map<String, String> map(String k, String v) {
            Map<String, String> m = new HashMap<>();
            m.put(k, v);
            return m;
        }
    }
}
