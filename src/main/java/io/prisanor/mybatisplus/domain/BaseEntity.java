/*
 * Abstract entity base with LocalDateTime timestamps, numeric and name user columns and an Integer
 * delete flag; the fill strategies split insert-only fields from those refilled on every update.
 */
package io.prisanor.mybatisplus.domain;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 实体基类，审计字段由 DefaultDBFieldHandler 填充
 */
@Data
public abstract class BaseEntity {

    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /**
     * Numeric user id; the tests expect 7L when the provider's user id is the string "7".
     */
    @TableField(fill = FieldFill.INSERT)
    private Long createUserId;

    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Long updateUserId;

    @TableField(fill = FieldFill.INSERT)
    private String createUser;

    @TableField(fill = FieldFill.INSERT_UPDATE)
    private String updateUser;

    /** 删除标记，0-未删除 */
    @TableField(fill = FieldFill.INSERT)
    private Integer deleted;
}
