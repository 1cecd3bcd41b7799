/*
 * Builds MyBatis-Plus QueryWrapper conditions in two ways. One reads a query object's own non-null
 * fields by reflection, where a field's annotation picks the operator. The other applies lists of
 * Filter and Order objects, where each filter names an operator. Every property passes through
 * toSafeColumnName before use, because QueryWrapper puts column names into the SQL text as they
 * are, not as bound parameters.
 */
package io.prisanor.mybatisplus.utils;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import io.prisanor.common.utils.StringUtil;
import io.prisanor.mybatisplus.common.Filter;
import io.prisanor.mybatisplus.common.Order;
import io.prisanor.mybatisplus.common.query.Between;
import io.prisanor.mybatisplus.common.query.EQ;
import io.prisanor.mybatisplus.common.query.IN;
import io.prisanor.mybatisplus.common.query.Like;
import io.prisanor.mybatisplus.common.query.NE;
import io.prisanor.mybatisplus.common.query.RangeBean;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class QueryWrapperUtil<T> {

    /**
     * Allows one optional qualifier: user_name and u.user_name match, while a.b.c, name desc or
     * LOWER(x) do not.
     */
    private static final Pattern SAFE_COLUMN_PATTERN =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    public static <T> QueryWrapper<T> build(Object query) {
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();

        // getDeclaredFields reads only the query class itself, so fields inherited from a
        // superclass never become conditions.
        Field[] fields = query.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Static fields, such as serialVersionUID, are no query conditions.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Needed because query fields are usually private; field.get would throw otherwise.
            field.setAccessible(true);

            Object fieldValue = null;
            try {
                fieldValue = field.get(query);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("无法读取查询字段：" + field.getName(), e);
            }
            if (fieldValue == null) {
                continue;
            }

            String fieldName = field.getName();
            String columnName = toSafeColumnName(fieldName);
            Annotation[] annotations = field.getAnnotations();
            // A field with no annotation becomes an equality check, or a BETWEEN when its type's
            // simple name is RangeBean.
            if (annotations == null || annotations.length == 0) {
                if (!field.getType().getSimpleName().equals("RangeBean")) {
                    queryWrapper.eq(columnName, fieldValue);
                } else {
                    RangeBean rangeBean = (RangeBean) fieldValue;
                    queryWrapper.between(columnName, rangeBean.getStart(), rangeBean.getEnd());
                }
                continue;
            }

            // Annotated fields without a query annotation are skipped
            for (Annotation annotation : annotations) {
                Class<? extends Annotation> annotationType = annotation.annotationType();
                // The first recognised query annotation decides the condition and the loop stops,
                // so the other annotations on the field are not read.
                if (EQ.class == annotationType) {
                    EQ eq = (EQ) annotation;
                    // A logic of or, in any letter case, makes this condition OR with the one
                    // before it; anything else leaves the default AND.
                    applyLogic(eq.logic(), queryWrapper);
                    queryWrapper.eq(columnName, fieldValue);
                    break;
                } else if (Like.class == annotationType) {
                    Like like = (Like) annotation;
                    applyLogic(like.logic(), queryWrapper);
                    queryWrapper.like(columnName, fieldValue);
                    break;
                } else if (IN.class == annotationType) {
                    IN in = (IN) annotation;
                    applyLogic(in.logic(), queryWrapper);
                    // Collections and arrays bind one parameter per element, IN (?,?)
                    if (fieldValue instanceof Collection<?> collection) {
                        queryWrapper.in(columnName, collection);
                    } else if (fieldValue.getClass().isArray()) {
                        queryWrapper.in(columnName, toArray(fieldValue));
                    } else {
                        // A single value that is neither a collection nor an array gives IN (?).
                        queryWrapper.in(columnName, fieldValue);
                    }
                    break;
                } else if (NE.class == annotationType) {
                    NE ne = (NE) annotation;
                    applyLogic(ne.logic(), queryWrapper);
                    queryWrapper.ne(columnName, fieldValue);
                    break;
                } else if (Between.class == annotationType) {
                    Between between = (Between) annotation;
                    applyLogic(between.logic(), queryWrapper);
                    // A Between field whose value is not a RangeBean fails this cast with a
                    // ClassCastException.
                    RangeBean rangeBean = (RangeBean) fieldValue;
                    queryWrapper.between(columnName, rangeBean.getStart(), rangeBean.getEnd());
                    break;
                }
            }
        }
        return queryWrapper;
    }

    public static <T> QueryWrapper<T> build(List<Filter> filters) {
        return build(filters, null);
    }

    public static <T> QueryWrapper<T> build(List<Filter> filters, List<Order> orders) {
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();
        applyFilters(queryWrapper, filters);
        if (orders != null && !orders.isEmpty()) {
            applyOrders(queryWrapper, orders);
        }

        return queryWrapper;
    }

    /**
     * Null filters and filters with an empty property are skipped, but an empty or unknown
     * operator throws and stops the whole build.
     */
    public static <T> void applyFilters(QueryWrapper<T> queryWrapper, List<Filter> filters) {
        if (filters == null || filters.isEmpty()) {
            return;
        }

        for (Filter filter : filters) {
            if (filter == null) {
                continue;
            }

            String property = filter.getProperty();
            if (StrUtil.isEmpty(property)) {
                continue;
            }

            String columnName = toSafeColumnName(property);
            String operatorStr = filter.getOperator();
            Object value = filter.getValue();
            Boolean ignoreCase = filter.getIgnoreCase();

            if (StrUtil.isEmpty(operatorStr)) {
                throw new IllegalArgumentException("过滤操作符不能为空");
            }

            Filter.Operator operator;
            try {
                // valueOf matches enum constant names exactly, so eq is accepted and EQ is
                // rejected.
                operator = Filter.Operator.valueOf(operatorStr);
            } catch (Exception e) {
                throw new IllegalArgumentException("不支持的操作符：" + operatorStr);
            }

            switch (operator) {
                case eq -> {
                    // A null or empty-string value drops the condition silently instead of
                    // comparing against null or the empty string.
                    if (hasValue(value)) {
                        // With ignoreCase true and value Ab this gives LOWER(user_name) = 'ab'.
                        // The LOWER wrapper is added after the column check, so it is not checked
                        // against the pattern.
                        queryWrapper.eq(caseColumn(columnName, value, ignoreCase), normalizeValue(value, ignoreCase));
                    }
                }
                case ne -> {
                    if (hasValue(value)) {
                        queryWrapper.ne(caseColumn(columnName, value, ignoreCase), normalizeValue(value, ignoreCase));
                    }
                }
                case gt -> {
                    if (hasValue(value)) {
                        // Range operators ignore ignoreCase and compare the value as given.
                        queryWrapper.gt(columnName, value);
                    }
                }
                case lt -> {
                    if (hasValue(value)) {
                        queryWrapper.lt(columnName, value);
                    }
                }
                case ge -> {
                    if (hasValue(value)) {
                        queryWrapper.ge(columnName, value);
                    }
                }
                case le -> {
                    if (hasValue(value)) {
                        queryWrapper.le(columnName, value);
                    }
                }
                case like -> {
                    if (hasValue(value)) {
                        queryWrapper.like(caseColumn(columnName, value, ignoreCase), normalizeValue(value, ignoreCase));
                    }
                }
                case in -> {
                    // A null value, an empty collection, an empty array or a single non-collection
                    // value adds no IN condition at all.
                    if (value == null) {
                        break;
                    }
                    if (value instanceof Collection<?> collection) {
                        if (!collection.isEmpty()) {
                            queryWrapper.in(columnName, collection);
                        }
                    } else if (value.getClass().isArray()) {
                        if (Array.getLength(value) > 0) {
                            // Pass the array elements, not the array as a single value
                            queryWrapper.in(columnName, toArray(value));
                        }
                    }
                }
                // isNull and isNotNull ignore the filter value.
                case isNull -> queryWrapper.isNull(columnName);
                case isNotNull -> queryWrapper.isNotNull(columnName);
            }
        }
    }

    /**
     * Conditions are added in list order, so the first order is the primary sort key. Null orders
     * and empty properties are skipped.
     */
    public static <T> void applyOrders(QueryWrapper<T> queryWrapper, List<Order> orders) {
        if (orders == null || orders.isEmpty()) {
            return;
        }

        for (Order order : orders) {
            if (order == null) {
                continue;
            }

            String property = order.getProperty();
            if (StrUtil.isEmpty(property)) {
                continue;
            }

            String columnName = toSafeColumnName(property);
            Order.Direction direction = order.getDirection();
            if (direction == null) {
                // An order with no direction sorts descending.
                direction = Order.Direction.desc;
            }

            switch (direction) {
                case asc -> queryWrapper.orderByAsc(columnName);
                case desc -> queryWrapper.orderByDesc(columnName);
            }
        }
    }

    private static <T> void applyLogic(String logic, QueryWrapper<T> queryWrapper) {
        if ("or".equalsIgnoreCase(logic)) {
            queryWrapper.or();
        }
    }

    /**
     * Copies each element into an Object array, boxing primitives: int[] {1, 2} becomes Object[]
     * {1, 2}. Passed directly, a primitive array would be a single IN value.
     */
    private static Object[] toArray(Object array) {
        Object[] values = new Object[Array.getLength(array)];
        for (int j = 0; j < values.length; j++) {
            values[j] = Array.get(array, j);
        }
        return values;
    }

    private static boolean hasValue(Object value) {
        // Only null and "" count as missing; a blank string such as " " is still applied as a
        // value.
        return value != null && (!(value instanceof String s) || StrUtil.isNotEmpty(s));
    }

    private static String caseColumn(String columnName, Object value, Boolean ignoreCase) {
        return Boolean.TRUE.equals(ignoreCase) && value instanceof String ? "LOWER(" + columnName + ")" : columnName;
    }

    private static Object normalizeValue(Object value, Boolean ignoreCase) {
        // The value is lowercased here and the column by caseColumn, so both sides compare alike.
        if (Boolean.TRUE.equals(ignoreCase) && value instanceof String s) {
            return s.toLowerCase();
        }
        return value;
    }

    /**
     * The converted name is what is checked, and a mismatch throws instead of reaching the SQL.
     */
    private static String toSafeColumnName(String property) {
        String columnName = StringUtil.hump2underscore(property);
        if (!SAFE_COLUMN_PATTERN.matcher(columnName).matches()) {
            throw new IllegalArgumentException("非法查询字段：" + property);
        }
        return columnName;
    }
}
