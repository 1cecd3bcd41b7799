/*
 * Builds a shared, thread-safe index that maps a lower-cased table name to the column annotated
 * for each permission dimension. add scans an entity class and its superclasses for DataPermField
 * fields. It resolves table and column names from TableName and TableField, or else from
 * hump2underscore, and merges them into the index. getField and hasTable lower-case their
 * argument, so lookups ignore case. A class with no annotated fields adds no entry, so hasTable
 * stays false for its table.
 */
package io.prisanor.mybatisplus.permission.core;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import io.prisanor.common.utils.StringUtil;
import io.prisanor.mybatisplus.permission.annotation.DataPermField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据权限字段索引
 */
public final class DataPermFieldIndex {

    /** 表名 → 维度 → 字段名 */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<DataPermDimension, String>> INDEX =
            new ConcurrentHashMap<>();

    /**
     * 收集实体类字段
     *
     * @param clazz 实体类
     */
    public static void add(Class<?> clazz) {
        Map<DataPermDimension, String> fields = findDataPermFields(clazz);
        if (fields.isEmpty()) {
            return;
        }
        TableName tn = clazz.getAnnotation(TableName.class);
        String tableName = (tn != null && !tn.value().isEmpty())
                ? tn.value()
                : StringUtil.hump2underscore(clazz.getSimpleName());
        // Lower-casing here is what lets the lower-cased lookups in getField and hasTable find the
        // entry.
        tableName = tableName.toLowerCase();
        ConcurrentHashMap<DataPermDimension, String> dimMap = INDEX.computeIfAbsent(tableName, k -> new ConcurrentHashMap<>());
        // putAll merges into any existing entry: a second class for the same table overwrites the
        // dimensions it declares and keeps the rest.
        dimMap.putAll(fields);
    }

    private static Map<DataPermDimension, String> findDataPermFields(Class<?> clazz) {
        Map<DataPermDimension, String> fields = new ConcurrentHashMap<>();
        for (Field f : getAllFields(clazz)) {
            DataPermField dp = f.getAnnotation(DataPermField.class);
            if (dp == null) {
                continue;
            }
            TableField tf = f.getAnnotation(TableField.class);
            String column = (tf != null && !tf.value().isEmpty())
                    ? tf.value()
                    : StringUtil.hump2underscore(f.getName());
            // putIfAbsent keeps the first field found for a dimension, and getAllFields lists a
            // subclass's fields before its superclass's, so the subclass's column wins.
            fields.putIfAbsent(dp.dimension(), column);
        }
        return fields;
    }

    /**
     * 获取标注的字段名
     *
     * @param tableName 表名
     * @param dimension 维度
     * @return 字段名
     */
    public static String getField(String tableName, DataPermDimension dimension) {
        // tableName must not be null here; unlike hasTable, there is no null check before
        // toLowerCase.
        ConcurrentHashMap<DataPermDimension, String> map =
                INDEX.get(tableName.toLowerCase());
        return map == null ? null : map.get(dimension);
    }

    /**
     * 获取标注的字段名（部门维度）
     *
     * @param tableName 表名
     * @return 字段名
     */
    public static String getField(String tableName) {
        return getField(tableName, DataPermDimension.DEPT);
    }

    /**
     * 是否包含数据权限字段
     */
    public static boolean hasTable(String tableName) {
        return tableName != null && INDEX.containsKey(tableName.toLowerCase());
    }

    /**
     * 只读快照
     */
    public static Map<String, Map<DataPermDimension, String>> snapshot() {
        // The view wraps the live INDEX, so later add calls show through it, and the inner
        // per-table maps are not wrapped.
        return Collections.unmodifiableMap(INDEX);
    }

    private static List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        Class<?> current = clazz;
        // Stopping at Object keeps the scan to the entity's own class hierarchy.
        while (current != null && current != Object.class) {
            Collections.addAll(fields, current.getDeclaredFields());
            current = current.getSuperclass();
        }
        return fields;
    }
}
