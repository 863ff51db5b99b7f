/*
 * Around advice for atom-service calls. It reads the caller's traceId from the Dubbo RPC
 * attachments and writes an empty one back when none was sent. It then logs a start entry, runs
 * the intercepted method, logs an end entry and returns the result untouched. Failures are logged
 * with the start info and rethrown unchanged, so no response object is built here.
 */
package com.elreno.base.aop;

import com.alibaba.dubbo.rpc.RpcContext;
import com.elreno.base.util.LogUtils;
import com.elreno.common.exception.BusinessException;

import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.core.Ordered;

/**
 * @Description: 原子服务拦截
 */
public class AtomServiceAopAdvisor implements Ordered {

    /**
     * Returns 100, which gives this advisor a lower precedence than the advisors that return 0.
     */
    @Override
    public int getOrder() {
        //指定执行顺序,约小优先级越高,范围从Integer.MIN_VALUE(最高) - Integer.MAX_VALUE(最低)
        return 100;
    }

    public Object throwAopTreat(ProceedingJoinPoint pjp) throws Throwable{
        
        //调用方的traceID
        Map<String, String> hiddenParm = RpcContext.getContext().getAttachments();
        String traceId = "";
        if(hiddenParm.containsKey("traceId")){
            traceId = hiddenParm.get("traceId");
        }else{
            hiddenParm.put("traceId", traceId);
        }
        //开始
        String[] infos=LogUtils.printAtomServiceAopStartLog(pjp,traceId);

        Object returnObj=null;
        
        try {
            returnObj = pjp.proceed();
            
        } catch (BusinessException e) {
            LogUtils.printAtomAopErrorLog(infos,e);
            // The end log is skipped on failure, so a failed call leaves only a start entry and an
            // error entry.
            throw e;
        } catch (Throwable e) {
            LogUtils.printAtomAopErrorLog(infos,e);
            throw e;
        }
        
        //结束
        LogUtils.printAtomServiceAopEndLog(infos);
        return returnObj;
        
    }
    
}
