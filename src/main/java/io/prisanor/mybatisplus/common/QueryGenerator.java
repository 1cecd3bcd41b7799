/*
 * Turns lists of Filter and Order objects into conditions and sort clauses on a MyBatis-Plus
 * QueryWrapper. Each property name is converted from camelCase to snake_case and checked against
 * an identifier pattern before it is used as a column. This matters because the column text goes
 * into the SQL itself, while filter values are passed to the wrapper as values. The list builder
 * also appends a MySQL-style "limit offset,count" through last(). The page builder applies only
 * the filters and orders from a Pageable.
 */
package io.prisanor.mybatisplus.common;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;

import io.prisanor.common.exception.BizException;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryGenerator.class);
    /**
     * Lets a column be qualified with a table alias, such as u.dept_id.
     */
    private static final String PROPERTY_SEPARATOR = ".";
    /**
     * Matches one or more identifier segments joined by dots. "user_name" and "u.dept_id" pass,
     * while "name desc", "a..b", "LOWER(x)" and "a;b" fail.
     */
    private static final Pattern COLUMN_PATTERN = Pattern.compile(
            "[A-Za-z_][A-Za-z0-9_]*(" + Pattern.quote(PROPERTY_SEPARATOR) + "[A-Za-z_][A-Za-z0-9_]*)*");

    /**
     * Throws BizException on null or on any text outside the pattern. Otherwise it returns the
     * input unchanged, so calls can assign its result directly.
     */
    private static String checkColumn(String column) {
        if (column == null || !COLUMN_PATTERN.matcher(column).matches()) {
            throw new BizException("字段名不合法");
        }
        return column;
    }

    /**
     * Passes a null wrapper so that the overload below creates a fresh one.
     */
    public static <T> QueryWrapper<T> buildListQueryWrapper(Integer first, Integer count, List<Filter> filters, List<Order> orders) {
        return buildListQueryWrapper(null, first, count, filters, orders);
    }

    /**
     * Steps run in a fixed order: filters, then orders, then the limit. last() appends raw text at
     * the end of the SQL.
     */
    public static <T> QueryWrapper<T> buildListQueryWrapper(QueryWrapper<T> criteriaQuery, Integer first, Integer count, List<Filter> filters, List<Order> orders) {
        if (criteriaQuery == null) {
            criteriaQuery = new QueryWrapper<>();
        }
        // 获取普通字段搜索条件
        criteriaQuery = toPredicate(criteriaQuery, filters, true);
        // toOrders iterates the list without a null check, so this guard is what protects it from
        // a null list.
        if (CollectionUtils.isNotEmpty(orders)) {
            criteriaQuery = toOrders(criteriaQuery, orders);
        }
        // With first=20 and count=10 the suffix is "limit 20,10". A null first becomes 0, giving
        // "limit 0,10". A null count adds no limit even when first is set.
        if (count != null) {
            criteriaQuery.last("limit " + (first == null ? "0" : first) + "," + count);
        }
        return criteriaQuery;
    }


    public static <T> QueryWrapper<T> buildPageQueryWrapper(Pageable pageable) {
        return buildPageQueryWrapper(null, pageable);
    }

    /**
     * Adds no limit or offset itself, which leaves paging to the caller.
     */
    public static <T> QueryWrapper<T> buildPageQueryWrapper( QueryWrapper<T> criteriaQuery, Pageable pageable) {
        if (criteriaQuery == null) {
            criteriaQuery = new QueryWrapper<>();
        }
        // A missing Pageable is replaced by a new one, so the getters below are never called on
        // null.
        if (pageable == null) {
            pageable = new Pageable();
        }
        // 获取普通字段搜索条件
        criteriaQuery = toPredicate(criteriaQuery, pageable.getFilters(), true);
        if (CollectionUtils.isNotEmpty(pageable.getOrders())) {
            criteriaQuery = toOrders(criteriaQuery, pageable.getOrders());
        }
        return criteriaQuery;
    }

    /**
     * Both builders call this with camelToUnderline true, and it returns the same wrapper it was
     * given. Null filter entries are skipped. A blank property or an unknown operator aborts the
     * whole build with BizException.
     */
    public static <T> QueryWrapper<T> toPredicate(QueryWrapper<T> criteriaQuery, List<Filter> filters, boolean camelToUnderline) {
        if (CollectionUtils.isEmpty(filters)) {
            return criteriaQuery;
        }

        for (Filter filter : filters) {
            if (filter == null) {
                continue;
            }
            String property = filter.getProperty();
            if (StringUtils.isBlank(property)) {
                throw new BizException("过滤字段不能为空");
            }
            if (camelToUnderline) {
                // For example, "createTime" becomes "create_time".
                property = StrUtil.toUnderlineCase(property);
            }
            // The check runs on the converted name, so it is the final column text that gets
            // validated.
            property = checkColumn(property);
            String operatorStr = filter.getOperator();
            Filter.Operator operator;
            try {
                // valueOf is case-sensitive and fails on null. "EQ" is rejected, since only the
                // exact constant names are accepted, and both failure kinds become the same
                // BizException.
                operator = Filter.Operator.valueOf(operatorStr);
            } catch (Exception e) {
                throw new BizException("操作符不存在");
            }
            Object value = filter.getValue();
            Boolean ignoreCase = filter.getIgnoreCase();
            switch (operator) {
                // A null or blank string adds no condition; it does not match empty values.
                // ignoreCase lowercases both the column and the value.
                case eq -> {
                    if (value != null) {
                        if (value instanceof String) {
                            if (StringUtils.isNotBlank((String) value)) {
                                if (BooleanUtils.isTrue(ignoreCase)) {
                                    criteriaQuery.eq("LOWER(" + property + ")", ((String) value).toLowerCase());
                                } else {
                                    criteriaQuery.eq(property, value);
                                }
                            }
                        } else {
                            criteriaQuery.eq(property, value);
                        }
                    }
                }
                // Unlike eq, a blank string is not skipped here, so ne with "" adds a condition
                // against the empty string. Case folding applies only when the value is a String.
                case ne -> {
                    if (value != null) {
                        if (BooleanUtils.isTrue(ignoreCase) && value instanceof String) {
                            criteriaQuery.ne("LOWER(" + property + ")", ((String) value).toLowerCase());
                        } else {
                            criteriaQuery.ne(property, value);
                        }
                    }
                }
                // gt, lt, ge and le share eq's rule of skipping null and blank strings, but never
                // fold case. Other values are passed through as given.
                case gt -> {
                    if (value != null) {
                        if (value instanceof String) {
                            if (StringUtils.isNotBlank((String) value)) {
                                criteriaQuery.gt(property, value);
                            }
                        } else {
                            criteriaQuery.gt(property, value);
                        }

                    }
                }
                case lt -> {
                    if (value != null) {
                        if (value instanceof String) {
                            if (StringUtils.isNotBlank((String) value)) {
                                criteriaQuery.lt(property, value);
                            }
                        } else {
                            criteriaQuery.lt(property, value);
                        }
                    }
                }
                case ge -> {
                    if (value != null) {
                        if (value instanceof String) {
                            if (StringUtils.isNotBlank((String) value)) {
                                criteriaQuery.ge(property, value);
                            }
                        } else {
                            criteriaQuery.ge(property, value);
                        }
                    }
                }
                case le -> {
                    if (value != null) {
                        if (value instanceof String) {
                            if (StringUtils.isNotBlank((String) value)) {
                                criteriaQuery.le(property, value);
                            }
                        } else {
                            criteriaQuery.le(property, value);
                        }
                    }
                }
                // Values that are not Strings are ignored entirely. The wrapper's like matches the
                // text anywhere in the column.
                case like -> {
                    if (value instanceof String && StringUtils.isNotBlank((String) value)) {
                        if (BooleanUtils.isTrue(ignoreCase)) {
                            criteriaQuery.like("LOWER(" + property + ")", ((String) value).toLowerCase());
                        } else {
                            criteriaQuery.like(property, value);
                        }
                    }
                }
                // Only a Collection or an array adds a condition, and an empty one adds nothing. A
                // single scalar value is silently ignored.
                case in -> {
                    if (value != null) {
                        if (value instanceof Collection) {
                            if (!((Collection<?>) value).isEmpty()) {
                                criteriaQuery.in(property, ((Collection<?>) value));
                            }
                        } else if (value.getClass().isArray()) {
                            // Reading through reflection also handles primitive arrays, which
                            // cannot be cast to Object[]. For example, int[]{1,2} becomes
                            // Object[]{1,2} with boxed elements.
                            if (Array.getLength(value) > 0) {
                                // 展开数组元素作为 IN 的参数
                                Object[] values = new Object[Array.getLength(value)];
                                for (int i = 0; i < values.length; i++) {
                                    values[i] = Array.get(value, i);
                                }
                                criteriaQuery.in(property, values);
                            }
                        }
                    }
                }
                // isNull and isNotNull ignore the filter's value completely.
                case isNull -> {
                    criteriaQuery.isNull(property);
                }
                case isNotNull -> {
                    criteriaQuery.isNotNull(property);
                }
            }
        }
        return criteriaQuery;
    }

    /**
     * Orders are added in list order, so the first entry is the primary sort key. Each property
     * gets the same snake_case conversion and column check as the filters.
     */
    public static <T> QueryWrapper<T> toOrders(QueryWrapper<T> queryWrapper, List<Order> orders) {
        for (Order order : orders) {
            if (order == null) {
                continue;
            }
            String property = order.getProperty();
            property = StrUtil.toUnderlineCase(property);
            if (property != null) {
                property = checkColumn(property);
            }
            Order.Direction direction = order.getDirection();
            switch (direction) {
                case asc -> {
                    queryWrapper.orderByAsc(property);
                }
                case desc -> {
                    queryWrapper.orderByDesc(property);
                }
            }
        }
        return queryWrapper;
    }

}
