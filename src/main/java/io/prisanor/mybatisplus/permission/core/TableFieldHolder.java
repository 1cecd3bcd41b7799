/*
 * Keeps one column name per thread. getField ignores its dimension argument and returns whatever
 * setField stored, so clear must follow each use or the value stays on the thread for later work.
 */
package io.prisanor.mybatisplus.permission.core;

/**
 * description：TableFieldHolder
 */
public final class TableFieldHolder {

    private static final ThreadLocal<String> FIELD = new ThreadLocal<>();

    public static void setField(String f) {
        FIELD.set(f);
    }

    /** 通用获取 */
    static String getField(DataPermDimension dim) {
        return FIELD.get();
    }

    /** 用完务必清理 */
    public static void clear() {
        FIELD.remove();
    }
}
