package io.prisanor.mybatisplus.permission.annotation;

import io.prisanor.mybatisplus.permission.core.DataPermDimension;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注实体的数据权限字段
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DataPermField {

    /** 权限维度，默认部门 */
    DataPermDimension dimension() default DataPermDimension.DEPT;
}
