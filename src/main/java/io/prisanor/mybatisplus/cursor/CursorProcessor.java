package io.prisanor.mybatisplus.cursor;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * 游标处理器
 */
public class CursorProcessor {

    /**
     * 应用游标条件到查询包装器
     *
     * @param wrapper    查询包装器
     * @param cursor     游标DTO
     * @param sortColumn 排序字段Lambda表达式
     * @param idColumn   ID字段Lambda表达式
     * @param isAsc      是否升序（true=升序，false=降序）
     * @param <T>        实体类型
     */
    public static <T> void apply(LambdaQueryWrapper<T> wrapper,
                                 CursorDTO cursor,
                                 SFunction<T, ?> sortColumn,
                                 SFunction<T, ?> idColumn,
                                 boolean isAsc) {

        // Without a sort value no keyset condition is added, so the query starts from the first
        // row.
        if (cursor == null || cursor.getSortValue() == null) {
            return;
        }
        // 1. 获取原始游标值 (可能是 Long, Date, String 等)
        Object rawValue = cursor.getSortValue();
        // 2. 处理字符串类型的时间戳
        Object targetSortValue = rawValue;
        // 只有当传入的是纯数字字符串时才执行转换
        if (rawValue instanceof String && !((String) rawValue).isEmpty()) {
            String strVal = (String) rawValue;
            // Any all-digit string is read as epoch milliseconds, the form encode writes for
            // dates, and rebuilt in the system zone. For example, "0" becomes 1970-01-01T00:00
            // when the zone is UTC. Other strings are compared as they are.
            if (strVal.matches("^\\d+$")) {
                long timestamp = Long.parseLong(strVal);
                targetSortValue = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(timestamp),
                        ZoneId.systemDefault()
                );
            }
        }
        final Object finalTargetSortValue = targetSortValue;
        // 使用 final 变量，避免 lambda 捕获编译错误
        wrapper.and(w -> {
            // One and() group keeps the OR from joining the caller's conditions. The id tie-break
            // skips rows already returned with the same sort value.
            if (isAsc) {
                // 升序：sort > V OR (sort = V AND id > ID)
                w.gt(sortColumn, finalTargetSortValue)
                        .or(orW -> orW.eq(sortColumn, finalTargetSortValue)
                                .gt(idColumn, cursor.getId()));
            } else {
                // 降序：sort < V OR (sort = V AND id < ID)
                w.lt(sortColumn, finalTargetSortValue)
                        .or(orW -> orW.eq(sortColumn, finalTargetSortValue)
                                .lt(idColumn, cursor.getId()));
            }
        });
    }
}
