package io.prisanor.mybatisplus.permission.core;

/**
 * description：多维权限维度枚举
 */
public enum DataPermDimension {
    /** 部门维权 */
    DEPT,
    /** 地区维权 */
    AREA,
    /** 业务维权 */
    BIZ,
    /** 用户维权 */
    USER
}
