/*
 * Around advice for component services whose return type is RspBusiBaseBO or RspInfoBO or a
 * subclass of either. Exceptions from the intercepted call are turned into a response object
 * instead of being rethrown. The traceId from the Dubbo attachments tags the start, error and end
 * logs. A successful result gets the default success code; a BusinessException gets a code
 * resolved through the cache services; any other throwable gets 8888. Codes are written by
 * reflection, and only into a respCode that is still null.
 */
package com.elreno.base.aop;

import com.alibaba.dubbo.rpc.RpcContext;
import com.elreno.base.util.LogUtils;
import com.elreno.common.annotation.BusiRequest;
import com.elreno.common.bo.RspInfoBO;
import com.elreno.common.busi.bo.RspBusiBaseBO;
import com.elreno.common.cache.service.CacheExecuterService;
import com.elreno.common.cache.service.CacheService;
import com.elreno.common.exception.BusinessException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

/**
 * 描述： 组件类切面处理，返回数据为RspBusiBaseBO或RspInfoBO及其子类
 */
public class BusiAopAdvisor implements Ordered {

    /** 日志 */
    private static final Logger LOG = LoggerFactory.getLogger(BusiAopAdvisor.class);
    /**返回码key*/
    public static final String RESP_CODE = "respCode";
    /**返回描述key*/
    public static final String RESP_DESC = "respDesc";   
    /** 内部错误码 */
    public static final String INNER_CODE = "innerCode";
    /** 内部错误码描述 */
    public static final String INNER_CODE_DESC = "innerCodeDesc";
    
    /**
     * Passed to cacheService on every inner-code lookup in getMsgCode and bulidRspObj.
     */
    private CacheExecuterService<Map<String, String>> exceptionInfoService;

    /**
     * Must be injected before bulidRspObj is called, and before any BusinessException with a
     * non-empty code reaches getMsgCode, since both dereference it.
     */
    private CacheService cacheService;

    @Override
    public int getOrder() {
        //指定执行顺序,约小优先级越高,范围从Integer.MIN_VALUE(最高) - Integer.MAX_VALUE(最低)
        return 0;
    }

    public Object throwAopTreat(ProceedingJoinPoint pjp) throws Throwable{
        
        //调用方的traceID
        RpcContext rpcContext = RpcContext.getContext();
        Map<String, String> hiddenParm = rpcContext.getAttachments();
        String traceId = "";
        // An absent traceId is recorded as empty in the attachments, so later reads of the same
        // context find the key.
        traceId = getTraceId(hiddenParm,traceId);
        MethodSignature methodSignature = (MethodSignature)pjp.getSignature();
        Method method = methodSignature.getMethod();
        //获取返回的类型
        Class<?> rspClass = method.getReturnType();
        Object rspObj = null;
        
        //开始
        String[] infos=LogUtils.printBusiAopStartLog(pjp,traceId);
        
        try {
            // Any respCode the business method already set is kept; 0000 only fills a null one,
            // and a null return receives nothing.
            rspObj = pjp.proceed();
            //如果业务开发人员没有设置资源码
            putCodeToRsp(rspObj, "0000", "成功");
            
        } catch (BusinessException e) {
            LOG.error("throwAopTreat:" + e.getMessage(),e);
            // The partial result of the failed call is dropped; a new instance carries the
            // resolved code, with the exception message as the description.
            rspObj = rspClass.newInstance();
            String msgCode = e.getMsgCode();
            String desc = e.getMessage();
            msgCode = getMsgCode(e, msgCode);
            LogUtils.printBusiAopErrorLog(infos,e);

            putCodeToRsp(rspObj, msgCode, desc);
        } catch (Throwable e) {
            LOG.error("系统异常  ", e);
            rspObj = rspClass.newInstance();
            //修改返回码
            LogUtils.printBusiAopErrorLog(infos,e);
            // Every non-business failure maps to code 8888 with a generic failure description.
            putCodeToRsp(rspObj, "8888", "失败");
        }
        
        //结束
        LogUtils.printBusiAopEndLog(infos);    
        return rspObj;
    }

    /**
     * Resolves the response code in two stages. A non-empty code is looked up in the cache and
     * replaced by its innerCode when one exists: E01 mapped to I01 gives I01, and an unmapped E01
     * stays E01. A null or empty code skips the cache. It then falls back to the cause's code if
     * the cause is a BusinessException, and finally to 8888, so the result is never null or empty.
     */
    private String getMsgCode(BusinessException e, String msgCode) {
        if(msgCode != null && !"".equals(msgCode)){
            //远程取异常消息编码对应的 消息信息
            Map<String, String> innerCodeMap = cacheService.getInnerCodeByKey(exceptionInfoService,msgCode); 
            msgCode = innerCodeMap.get(INNER_CODE) == null? e.getMsgCode() : innerCodeMap.get(INNER_CODE);
        }

        if(msgCode == null || "".equals(msgCode)){
            //检查异常原因是否是业务异常
            if(e.getCause() instanceof BusinessException){
                msgCode = ((BusinessException) e.getCause()).getMsgCode();
            }
            
            if(msgCode == null || "".equals(msgCode)) {
                msgCode = "8888"; //系统异常
            }
        }
        return msgCode;
    }

    /**
     * Returns the attachment's traceId, or the passed default when the key is absent; in that case
     * it also stores the default, so the key exists afterwards.
     */
    private String getTraceId(Map<String, String> hiddenParm, String traceId) {
        if(hiddenParm.containsKey("traceId")){
            traceId = hiddenParm.get("traceId");
        }else{
            hiddenParm.put("traceId", traceId);
        }
        return traceId;
    }

    private void putCodeToRsp(Object object, String code, String desc) throws NoSuchFieldException,
            SecurityException, IllegalArgumentException, IllegalAccessException {
        putCodeToRsp(object, code, desc, false);
    }
    /**
     * The fource flag is only logged; the null checks below decide every write.
     */
    private void putCodeToRsp(Object object, String code, String desc,boolean fource) throws NoSuchFieldException,
            SecurityException, IllegalArgumentException, IllegalAccessException {
        LOG.debug("fource:{}",fource);
        
        if(object instanceof RspBusiBaseBO){
            Field field = RspBusiBaseBO.class.getDeclaredField(RESP_CODE);
            field.setAccessible(true);
            if(field.get(object) == null){ // 仅在原返回码是null时设置
                fieldRspBusiBaseBOSet(object, code, desc, field);
            }
        }
        // Checked separately from RspBusiBaseBO, so null or an object of neither type is left
        // unchanged.
        if(object instanceof RspInfoBO){
            Field field = RspInfoBO.class.getDeclaredField(RESP_CODE);
            field.setAccessible(true);
            if(field.get(object) == null){
                fieldRspInfoSet(object, code, desc, field);
            }
        }
    }

    /**
     * Writes the code through the respCode field the caller already resolved, then looks up and
     * sets respDesc on RspInfoBO.
     */
    private static void fieldRspInfoSet(Object object, String code, String desc, Field field)
            throws IllegalAccessException, NoSuchFieldException {
        field.set(object, code);
        field = RspInfoBO.class.getDeclaredField(RESP_DESC);
        field.setAccessible(true);
        field.set(object, desc);
    }

    private static void fieldRspBusiBaseBOSet(Object object, String code, String desc, Field field)
            throws IllegalAccessException, NoSuchFieldException {
        field.set(object, code);
        field = RspBusiBaseBO.class.getDeclaredField(RESP_DESC);
        field.setAccessible(true);
        field.set(object, desc);
    }
    
    /**
     * Builds a response straight from a BusiRequest annotation without running the target. The
     * annotation key is mapped to an innerCode, and its desc is replaced by innerCodeDesc only
     * when that value is non-empty. The fresh instance receives them unless its own constructor
     * already set respCode.
     */
    public Object bulidRspObj(final BusiRequest br,Class<?> resClass) throws Exception {
        
        Object rspObj = null;
        String key = br.key();
        String desc = br.desc();
        //取对应的内部错误码及描述
        Map<String, String> innerCodeMap = cacheService.getInnerCodeByKey(exceptionInfoService,key);
        key = innerCodeMap.get(INNER_CODE) == null? key : innerCodeMap.get(INNER_CODE);
        desc = innerCodeMap.get(INNER_CODE_DESC) == null|| "".equals(innerCodeMap.get(INNER_CODE_DESC))? desc : innerCodeMap.get(INNER_CODE_DESC);
        
        rspObj = resClass.newInstance();
        putCodeToRsp(rspObj, key, desc);
        return rspObj;
    }
    
    /**
     * computeIfAbsent keeps an existing value, so a caller's attachment is not overwritten; a null
     * value adds no entry.
     */
    public void put(String key, String value, Map<String, String> hiddenParm){
        hiddenParm.computeIfAbsent(key, k->value);
    }    

    public void setExceptionInfoService(CacheExecuterService<Map<String, String>> exceptionInfoService) {
        this.exceptionInfoService = exceptionInfoService;
    }

    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }
}
