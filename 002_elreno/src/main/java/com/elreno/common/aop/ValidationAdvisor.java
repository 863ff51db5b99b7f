/*
 * Validates the arguments of an intercepted method call, given as an AspectJ JoinPoint. Each
 * argument whose class carries AuthToken is checked with one shared Bean Validation validator. Any
 * violation messages are raised together as a ParametersException.
 */
package com.elreno.common.aop;

import com.elreno.common.exception.ParametersException;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.aspectj.lang.JoinPoint;
import org.springframework.core.Ordered;

/**
 * @Description：校验切面
 */
public class ValidationAdvisor implements Ordered {

    private static Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    public void validateParam(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        for (Object arg : args) {
            if (arg != null) {
                Class<?> clazz = arg.getClass();
                // Only the argument's runtime class is checked for a class-level AuthToken
                // annotation. Null arguments and arguments of other classes are skipped without
                // validation.
                if (clazz.isAnnotationPresent(AuthToken.class)) {
                    Set<ConstraintViolation<Object>> validators = validator.validate(arg);
                    String errorMsg = "";
                    for (ConstraintViolation<Object> constraintViolation : validators) {
                        // Messages are joined with no separator, so violations "a" and "b" give
                        // "ab". The first annotated argument with a non-empty result ends the loop
                        // by throwing.
                        errorMsg += (constraintViolation.getMessage());
                    }
                    if (!errorMsg.isEmpty()) {
                        throw new ParametersException(errorMsg);
                    }
                }
            }

        }
    }

    @Override
    public int getOrder() {
        // Spring runs lower order values first, so this advice runs after any advice ordered below
        // 200.
        return 200;
    }
}
