/*
 * Around advice that runs the intercepted method and turns its outcome into a response code and
 * message on the returned object. A normal return gets "0000" unless a code is already set. A
 * ResourceException yields a fresh instance of the declared return type carrying the exception's
 * code and message, and any other throwable yields a fresh instance with "8888". Codes are written
 * by reflection into RspInfoBO's respCode and respDesc fields, so only return values of that type
 * are marked.
 */
package com.elreno.common.aop;

import com.elreno.common.bo.RspInfoBO;
import com.elreno.common.cache.service.CacheExecuterService;
import com.elreno.common.cache.service.CacheService;
import com.elreno.common.exception.ResourceException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.Ordered;

/**
 * @Title: 对方法进行异常拦截，包装返回码和返回消息
 * @Description:
 */
public class ExceptionAdvisor implements Ordered {

	private static final Log log = LogFactory.getLog(ExceptionAdvisor.class);
	private CacheService cacheService;
	private CacheExecuterService<String> numExceptionInfoService;


	public void setCacheService(CacheService cacheService) {
		this.cacheService = cacheService;
	}

	public void setNumExceptionInfoService(CacheExecuterService<String> numExceptionInfoService) {
		this.numExceptionInfoService = numExceptionInfoService;
	}



    /**
     * Exceptions from the target are not rethrown: the caller gets a return value instead of the
     * error, and only a failure inside the catch blocks themselves escapes this advice.
     */
    public Object throwAopTreat(ProceedingJoinPoint pjp) throws Throwable {
        Object object = null; // 方法的对象
		// ResourceException，在事务AOP内部 已捕获异常 并回滚数据，在此包装返回码和返回消息
		MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
		Method method = methodSignature.getMethod();
		Class<?> objClass = method.getReturnType();
		
		log.info("事务开始...");
        try {
            object = pjp.proceed();  // 获取对象
            putCodeToRsp(object, "0000", "操作成功！", true);
            return object;
        } catch (ResourceException e) {
    		log.error("业务异常  ", e);
    		// The declared return type needs an accessible no-argument constructor; otherwise
    		// newInstance throws out of this advice.
    		object = objClass.newInstance();
            String msgCode = e.getMsgCode();
            // aop处理顺序问题，先执行到异常拦截(高优先级)，后执行事务catch
            // 需要从原因中取出原始抛出的异常编码
            if (msgCode == null || "".equals(msgCode)) {
                if (e.getCause() instanceof ResourceException) {
                    msgCode = ((ResourceException) e.getCause()).getMsgCode();
                }
                if (msgCode == null || "".equals(msgCode)) {
                    msgCode = "8888";
                }
            }
            log.debug("最终错误编码=" + msgCode);
    		putCodeToRsp(object, msgCode, e.getMessage());
    	} catch (Throwable e) {
    		log.error("系统异常  ", e);
    		object = objClass.newInstance();
    		putCodeToRsp(object, "8888", "系统异常！");
    	}
		log.info("事务结束...");
        return object;
    }
	
	
	private void putCodeToRsp(Object object, String code, String desc) throws NoSuchFieldException, SecurityException,
	                                                            IllegalArgumentException, IllegalAccessException {
        putCodeToRsp(object, code, desc, false);
	}

    /**
     * Writes code and desc only while respCode is still null, whether or not the flag is set, so a
     * code the method set itself is kept. Objects that are not RspInfoBO are left untouched.
     */
    private void putCodeToRsp(Object object, String code, String desc, boolean fource) throws NoSuchFieldException,
                                                                                SecurityException,
                                                                                IllegalArgumentException,
                                                                                IllegalAccessException {
        if (object instanceof RspInfoBO) {
            Field field = RspInfoBO.class.getDeclaredField("respCode");
            field.setAccessible(true);
            if(!fource && field.get(object) == null) {
            	field.set(object, code);
                field = RspInfoBO.class.getDeclaredField("respDesc");
    			field.setAccessible(true);
    			field.set(object, desc);
			}else if (fource && field.get(object) == null) {
				field.set(object, code);
                field = RspInfoBO.class.getDeclaredField("respDesc");
    			field.setAccessible(true);
    			field.set(object, desc);
			}
        }
    }
	

	/**
	 * Order 100 sits before ValidationAdvisor's 200; Spring gives lower order values higher
	 * precedence.
	 */
	@Override
	public int getOrder() {
		return 100;
	}

}
