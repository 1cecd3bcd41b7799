/*
 * Abstract entity base with Date timestamps, String user columns and a Boolean deleted flag; each
 * field's fill strategy tells MyBatis-Plus whether to populate it on insert only or on every
 * update too.
 */
package io.prisanor.mybatisplus.datasource.core;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;

import java.util.Date;

import lombok.Data;

/**
 * 实体基类，审计字段由 DefaultDBFieldHandler 填充
 */
@Data
public abstract class BaseDO {

    @TableField(fill = FieldFill.INSERT)
    private Date createTime;

    /**
     * INSERT_UPDATE refills the value on each update, and the tests show that a value set by the
     * caller is replaced.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Date updateTime;

    /** 创建者 ID */
    @TableField(fill = FieldFill.INSERT)
    private String creator;

    /** 更新者 ID */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private String updater;

    /** 是否删除 */
    @TableField(fill = FieldFill.INSERT)
    private Boolean deleted;
}
