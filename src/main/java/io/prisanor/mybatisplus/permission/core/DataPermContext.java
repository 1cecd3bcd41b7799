package io.prisanor.mybatisplus.permission.core;

import java.util.Set;

/**
 * 数据权限上下文
 * 基于 ThreadLocal，未设置时 get() 返回 null
 * <p>
 * DataPermContext.set(scope, deptIds, userId, userName, token);
 */
public final class DataPermContext {

    /**
     * Each thread sees only its own context, and a pooled thread keeps it until clear() is called.
     */
    private static final ThreadLocal<Ctx> HOLDER = new ThreadLocal<>();

    private DataPermContext() {
    }

    /**
     * 设置当前线程的数据权限上下文
     *
     * @param scope    鉴权用的范围
     * @param deptIds  部门 ID
     * @param userId   用户 ID
     * @param userName 用户名
     * @param token    令牌
     */
    public static void set(Set<Integer> scope, Set<String> deptIds, String userId, String userName, String token) {
        set(new Ctx(scope, deptIds, userId, userName, token));
    }

    /**
     * 设置上下文，传入 null 时清空
     * @param ctx 上下文
     */
    public static void set(Ctx ctx) {
        // A null context removes the entry instead of storing null, so get() returns null
        // afterwards either way.
        if (ctx == null) {
            clear();
            return;
        }
        HOLDER.set(ctx);
    }

    /**
     * 获取上下文，可能为 null
     * @return 当前线程的上下文
     */
    public static Ctx get() {
        return HOLDER.get();
    }

    /**
     * 清空
     */
    public static void clear() {
        HOLDER.remove();
    }

    public record Ctx(Set<Integer> scope,
                      Set<String> deptIds,
                      String userId,
                      String userName,
                      String token) {
    }
}
