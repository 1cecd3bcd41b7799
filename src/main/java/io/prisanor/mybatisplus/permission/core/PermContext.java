/*
 * Holds the inputs a DataPermType builder reads: the user and department IDs and the column to
 * filter on.
 */
package io.prisanor.mybatisplus.permission.core;

import java.util.Set;

import lombok.Builder;
import lombok.Data;

/**
 * description：权限表达式构建上下文
 */
@Data
@Builder
public class PermContext {
    private String userId;
    private Set<String> deptIds;
    private Set<String> customDeptIds;
    private DataPermDimension dimension;
    private String column;      // 过滤列名
}
