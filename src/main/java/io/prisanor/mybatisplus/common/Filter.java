/*
 * Client filter condition: a camelCase property, an operator name, a value and a flag asking for
 * case-insensitive matching.
 */
package io.prisanor.mybatisplus.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 客户端过滤条件
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Filter {

    /** 属性名（驼峰） */
    private String property;

    /** 操作符，取 {@link Operator} 的名称 */
    private String operator;

    private Object value;

    /** 是否忽略大小写 */
    private Boolean ignoreCase;

    public enum Operator {
        /**
         * Lower-case names match the operator strings clients send, such as "eq" or "isNull".
         */
        eq, ne, gt, lt, ge, le, like, in, isNull, isNotNull
    }
}
