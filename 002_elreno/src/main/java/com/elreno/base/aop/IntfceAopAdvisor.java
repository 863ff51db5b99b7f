/*
 * Around advice for outward-facing interfaces whose responses are RspIntfceBaseBO or RspInfoBO
 * types. A traceId from the Dubbo attachments tags the start, error and end logs. A successful
 * result gets 0000 when its respCode is null, and exceptions from the call become a new response
 * of the declared return type. Business codes are mapped to external codes through
 * getOuterCodeByKey. Reflection and instantiation failures surface as checked exceptions.
 */
package com.elreno.base.aop;

import com.alibaba.dubbo.rpc.RpcContext;
import com.elreno.base.util.LogUtils;
import com.elreno.common.annotation.BusiRequest;
import com.elreno.common.bo.RspInfoBO;
import com.elreno.common.cache.service.CacheExecuterService;
import com.elreno.common.cache.service.CacheService;
import com.elreno.common.exception.BusinessException;
import com.elreno.common.intfce.bo.RspIntfceBaseBO;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

/**
 * 描述：针对对外接口的总拦截器
 */
public class IntfceAopAdvisor implements Ordered {

    /** 日志 */
    private static final Logger LOG = LoggerFactory.getLogger(IntfceAopAdvisor.class);
    
    /**外部返回码*/
    public static final String OUTER_CODE = "outerCode";
    /**返回码key*/
    public static final String RESP_CODE = "respCode";
    /**返回描述key*/
    public static final String RESP_DESC = "respDesc";    
    /** 是否开启调试 */
    private final boolean isDebugEnabled = LOG.isDebugEnabled();    
    /**
     * Executor handed to cacheService for every outer-code lookup.
     */
    private CacheExecuterService<Map<String, String>> exceptionInfoService;

    /**
     * Dereferenced in getMsgCode for non-empty codes and in bulidRspObj, so it must be set before
     * either runs.
     */
    private CacheService cacheService;

    @Override
    public int getOrder() {
        //指定执行顺序,约小优先级越高,范围从Integer.MIN_VALUE(最高) - Integer.MAX_VALUE(最低)
        return 0;
    }

    /**
     * Throwable from proceed is caught below, so only instantiation and reflection failures can
     * leave this method.
     */
    public Object throwAopTreat(ProceedingJoinPoint pjp) throws InstantiationException, IllegalAccessException, NoSuchFieldException{
        
        // 调用方的traceID
        RpcContext rpcContext = RpcContext.getContext();
        Map<String, String> hiddenParm = rpcContext.getAttachments();
        String traceId = "";
        if(hiddenParm.containsKey("traceId")){
            traceId = hiddenParm.get("traceId");
        }else{
            // Stores an empty traceId when the caller sent none, so the key exists for later reads
            // on this context.
            hiddenParm.put("traceId", traceId);
        }
        MethodSignature methodSignature = (MethodSignature)pjp.getSignature();
        Method method = methodSignature.getMethod();
        //获取返回的类型
        Class<?> rspClass = method.getReturnType();
        Object rspObj = null;      
       
        
        String[] infos=LogUtils.printAopStartLog(pjp,traceId);
        
        try {            
            // A null result gets no code, and a respCode already set by the service is kept.
            rspObj = pjp.proceed();
            
            //如果业务开发人员没有设置资源码
            putCodeToRsp(rspObj, "0000", "成功");
        } catch (BusinessException e) {            
            // Replaces any partial result with a new instance of the declared return type, which
            // needs a no-argument constructor; the exception message becomes the description.
            rspObj = rspClass.newInstance();
            String msgCode = e.getMsgCode();
            String desc = e.getMessage();
            msgCode = getMsgCode(e, msgCode);
            // Unlike other throwables, a BusinessException is not written to LOG here, only to
            // LogUtils.
            LogUtils.printAopErrorLog(infos, null, e);

            putCodeToRsp(rspObj, msgCode, desc);
        } catch (Throwable e) {
            LOG.error("系统异常  ", e);
            rspObj = rspClass.newInstance();
            LogUtils.printAopErrorLog(infos,null,e);
            // Every non-business failure is reported as 8888 with a generic failure description.
            putCodeToRsp(rspObj, "8888", "失败");
        }
        
        //结束
        LogUtils.printAopEndLog(infos);
        return rspObj;
    }

    /**
     * Maps a non-empty code to its outerCode, falling back to the exception's own code when the
     * map lacks one: E01 mapped to O01 yields O01. A null or empty code falls through to the
     * cause's code when the cause is a BusinessException, and finally to 8888. An empty outerCode
     * also falls through this way.
     */
    private String getMsgCode(BusinessException e, String msgCode) {
        if(msgCode != null && !"".equals(msgCode)){
            //远程取异常消息编码对应的 消息信息
            Map<String, String> outerCodeMap = cacheService.getOuterCodeByKey(exceptionInfoService,msgCode);
            
            msgCode = outerCodeMap.get(OUTER_CODE) == null? e.getMsgCode() : outerCodeMap.get(OUTER_CODE);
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
    
    private void putCodeToRsp(Object object, String code, String desc) throws NoSuchFieldException,
            SecurityException, IllegalArgumentException, IllegalAccessException {
        putCodeToRsp(object, code, desc, false);
    }
    /**
     * The fource argument is only logged; writes happen only when respCode is null.
     */
    private void putCodeToRsp(Object object, String code, String desc,boolean fource) throws NoSuchFieldException,
            SecurityException, IllegalArgumentException, IllegalAccessException {
        LOG.debug("fource:{}",fource);
        if(object instanceof RspIntfceBaseBO){
            Field field = RspIntfceBaseBO.class.getDeclaredField(RESP_CODE);
            field.setAccessible(true);
            if(field.get(object) == null){
                fieldRspIntfceBaseBO(object, code, desc, field);
            }
        }
        // Independent of the RspIntfceBaseBO check, so null or any other type passes through
        // unchanged.
        if(object instanceof RspInfoBO){
            Field field = RspInfoBO.class.getDeclaredField(RESP_CODE);
            field.setAccessible(true);
            if(field.get(object) == null){
                fieldRspInfoBOSet(object, code, desc, field);
            }
        }
    }

    private void fieldRspInfoBOSet(Object object, String code, String desc, Field field)
            throws IllegalAccessException, NoSuchFieldException {
        field.set(object, code);
        field = RspInfoBO.class.getDeclaredField(RESP_DESC);
        field.setAccessible(true);
        field.set(object, desc);
    }

    /**
     * Sets respCode through the field already looked up, then sets respDesc on RspIntfceBaseBO.
     */
    private void fieldRspIntfceBaseBO(Object object, String code, String desc, Field field)
            throws IllegalAccessException, NoSuchFieldException {
        field.set(object, code);
        field = RspIntfceBaseBO.class.getDeclaredField(RESP_DESC);
        field.setAccessible(true);
        field.set(object, desc);
    }
    
    /**
     * Builds a response from a BusiRequest annotation without calling the target. Only the key is
     * swapped for its outerCode; the annotation's desc is kept even when the map holds a
     * description.
     */
    public Object bulidRspObj(final BusiRequest br,Class<?> resClass) throws InstantiationException, IllegalAccessException, NoSuchFieldException {
        
        Object rspObj = null;
        String key = br.key();
        String desc = br.desc();
        
        //取对应的外部编码
        Map<String, String> outerCodeMap = cacheService.getOuterCodeByKey(exceptionInfoService,key); 
        // The debug flag is read once at construction, so raising the log level later does not
        // enable this line.
        if(isDebugEnabled){
            LOG.debug("外部编码outerCode={},外部编码描述outerCodeDesc={}",outerCodeMap.get(OUTER_CODE),outerCodeMap.get(OUTER_CODE + "Desc"));
        }
        // Key K1 mapped to outerCode X1 gives X1; with no outerCode, K1 stays.
        key = outerCodeMap.get(OUTER_CODE) == null? key : outerCodeMap.get(OUTER_CODE);
        
        rspObj = resClass.newInstance();
        putCodeToRsp(rspObj, key, desc);
        return rspObj;
    }
    
    /**
     * Adds the attachment only when the key is absent, so existing values win; a null value adds
     * nothing.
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
