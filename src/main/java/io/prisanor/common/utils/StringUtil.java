/*
 * Static string helpers; the only one turns camelCase names into snake_case by delegating to
 * Hutool's StrUtil.
 */
package io.prisanor.common.utils;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * 驼峰转下划线，例如 "createTime" → "create_time"，"t.createTime" → "t.create_time"
     */
    public static String hump2underscore(String str) {
        return StrUtil.toUnderlineCase(str);
    }
}
