/*
 * Registers a Reactor schedule hook when the bean initializes and removes it on destroy. The hook
 * reads DataPermContext on the thread that schedules a task and wraps the task so that this
 * context is in force on the thread that runs it. The tests check that the same Ctx instance
 * reaches both boundedElastic and executor-backed schedulers.
 */
package io.prisanor.mybatisplus.permission.config;

import io.prisanor.mybatisplus.permission.core.DataPermContext;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import reactor.core.scheduler.Schedulers;

/**
 * 把调度线程的 DataPermContext 带到 Reactor 执行线程，执行完恢复执行线程原有的上下文
 */
public class DataPermReactorContextConfiguration implements InitializingBean, DisposableBean {

    /**
     * 每个实例一个 key，关闭一个容器不会移除另一个容器的 hook
     */
    private final String hookKey = getClass().getName() + "@" + System.identityHashCode(this);

    @Override
    public void afterPropertiesSet() {
        Schedulers.onScheduleHook(hookKey, task -> {
            // Captured at scheduling time, on the submitting thread, before the task is handed to
            // a worker.
            DataPermContext.Ctx ctx = DataPermContext.get();
            return () -> {
                // Runs on the worker: keeps the worker's own context, swaps in the captured one,
                // and restores the kept one in finally so pooled threads do not hold a borrowed
                // context.
                DataPermContext.Ctx previous = DataPermContext.get();
                DataPermContext.set(ctx);
                try {
                    task.run();
                } finally {
                    DataPermContext.set(previous);
                }
            };
        });
    }

    @Override
    public void destroy() {
        Schedulers.resetOnScheduleHook(hookKey);
    }
}
