/*
 * Reads spring.datasource.url from the Spring environment and lets MyBatis-Plus JdbcUtils infer
 * the database type from that URL.
 */
package io.prisanor.mybatisplus.datasource;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.toolkit.JdbcUtils;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.StringUtils;

/**
 * 根据数据源地址识别数据库类型
 */
public class IdTypeEnvironmentPostProcessor {

    private static final String DATASOURCE_URL = "spring.datasource.url";

    /**
     * @return spring.datasource.url 对应的数据库类型，未配置时为 null
     */
    public static DbType getDbType(ConfigurableEnvironment environment) {
        String url = environment.getProperty(DATASOURCE_URL);
        // A missing or whitespace-only URL returns null without reaching JdbcUtils, so callers
        // must handle null.
        return StringUtils.hasText(url) ? JdbcUtils.getDbType(url) : null;
    }
}
