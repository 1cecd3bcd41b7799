/*
 * Around advice for methods annotated with IgnoreDataPerm, or declared in an annotated type, that
 * marks the current thread as ignoring data permission for the call and then removes the mark.
 */
package io.prisanor.mybatisplus.permission.aspect;

import io.prisanor.mybatisplus.permission.core.DataPermIgnoreContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * 标注 @IgnoreDataPerm 的方法或类，在调用期间忽略数据权限
 */
@Aspect
public class IgnoreDataPermAspect {

    @Around("@annotation(io.prisanor.mybatisplus.permission.annotation.IgnoreDataPerm)"
            + " || @within(io.prisanor.mybatisplus.permission.annotation.IgnoreDataPerm)")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        DataPermIgnoreContext.enter();
        try {
            return joinPoint.proceed();
        } finally {
            DataPermIgnoreContext.exit();
        }
    }
}
