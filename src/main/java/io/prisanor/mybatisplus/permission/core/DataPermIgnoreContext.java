/*
 * Counts nested ignore scopes per thread, and filtering counts as ignored while the depth is above
 * zero. Each enter needs a matching exit, for instance in a finally block.
 */
package io.prisanor.mybatisplus.permission.core;

/**
 * @description：数据权限忽略上下文
 */
public final class DataPermIgnoreContext {

    private static final ThreadLocal<Integer> IGNORE_DEPTH = ThreadLocal.withInitial(() -> 0);

    private DataPermIgnoreContext() {
    }

    public static void enter() {
        IGNORE_DEPTH.set(IGNORE_DEPTH.get() + 1);
    }

    public static void exit() {
        int depth = IGNORE_DEPTH.get() - 1;
        // An extra exit drops the depth to zero and removes the value, so the depth never goes
        // negative.
        if (depth <= 0) {
            IGNORE_DEPTH.remove();
        } else {
            IGNORE_DEPTH.set(depth);
        }
    }

    public static boolean isIgnored() {
        return IGNORE_DEPTH.get() > 0;
    }
}
