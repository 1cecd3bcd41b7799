/*
 * Reads an entity's column value by applying the getter reference to it.
 */
package io.prisanor.mybatisplus.cursor;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

class CursorHelper {

    public static <T> Object getFieldValue(T entity, SFunction<T, ?> column) {
        return column.apply(entity);
    }
}
