package io.prisanor.mybatisplus.permission.core;

import net.sf.jsqlparser.schema.Table;

/**
 * Per-table hooks for joined queries. By default no joined table is filtered, none is ignored, and
 * DEPT is the dimension.
 */
public interface JoinPermStrategy {

    /**
     * 联表时是否对该表进行数据权限过滤
     *
     * @param table 表
     * @param alias 表别名
     *
     * @return true-过滤，false-不过滤（默认）
     */
    default boolean filterJoin(Table table, String alias) {
        return false;
    }

    /**
     * 是否忽略该表
     *
     * @param table 表
     * @param alias 表别名
     *
     * @return true-忽略，false-不忽略（默认）
     */
    default boolean ignore(Table table, String alias) {
        return false;
    }

    /**
     * 该表使用的维度（默认 DEPT）
     *
     * @param table 表
     * @param alias 表别名
     *
     * @return 指定维度
     */
    default DataPermDimension dimension(Table table, String alias) {
        return DataPermDimension.DEPT;
    }
}
