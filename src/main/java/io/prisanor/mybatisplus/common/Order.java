/*
 * Client sort instruction naming a camelCase property and an ascending or descending direction.
 */
package io.prisanor.mybatisplus.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 客户端排序
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Order {

    /** 属性名（驼峰） */
    private String property;

    /**
     * May be null; QueryWrapperUtil then sorts descending.
     */
    private Direction direction;

    public enum Direction {
        asc, desc
    }
}
