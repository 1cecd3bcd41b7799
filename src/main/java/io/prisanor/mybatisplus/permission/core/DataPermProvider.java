/*
 * Supplies the current user's permission type plus optional department sets and identity. Only
 * dataPermType must be implemented; the others default to null.
 */
package io.prisanor.mybatisplus.permission.core;

import java.util.Set;

/**
 * @description：数据权限提供者
 */
public interface DataPermProvider {

    default Set<String> deptIds() {
        return null;
    }

    default Set<String> customDeptIds() {
        return null;
    }

    default String userId() {
        return null;
    }

    default String userName() {
        return null;
    }

    DataPermType dataPermType();
}
