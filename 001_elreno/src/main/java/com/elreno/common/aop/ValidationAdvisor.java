/*
 * Before advice that checks each non-null argument whose class carries AuthToken, using the
 * default Bean Validation validator. It concatenates all violation messages and throws
 * ParametersException, whose code is "7777", when any exist.
 */
package com.elreno.common.aop;

import com.elreno.common.exception.ParametersException;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.springframework.core.Ordered;

/**
 * @Title: 入参校验 拦截器
 * @Description:
 */
public class ValidationAdvisor implements Ordered {

	private static final Log log = LogFactory.getLog(ValidationAdvisor.class);

	/**
	 * One validator is built when the class loads and is shared by all calls. Passing an empty
	 * group array validates the Default group.
	 */
	private static Validator validator = Validation.buildDefaultValidatorFactory().getValidator();  
	
	public void validateParam(JoinPoint joinPoint) throws Throwable {

		Object[] args = joinPoint.getArgs();
		for (Object arg : args) {
			if (arg == null) {
				continue;
			}
			Class<?> clazz = arg.getClass();
			System.out.println(clazz.getSimpleName());
			if (clazz.isAnnotationPresent(AuthToken.class)) {
				Set<ConstraintViolation<Object>> validators = validator.validate(arg, new Class[] {});
				// Messages are joined with no separator, so "A" and "B" become "AB".
				String errorMsg = "";
				for (ConstraintViolation<Object> constraintViolation : validators) {
					errorMsg += constraintViolation.getMessage();
				}
				if (!errorMsg.isEmpty()) {
					throw new ParametersException(errorMsg);
				}
			}
		}

	}

	@Override
	public int getOrder() {
		return 200;
	}

}
