/*
 * Test entity on the note table that extends BaseEntity and uses a database-generated id. It has a
 * permission column for each dimension: deptId under the default DEPT dimension and ownerId under
 * USER, which is the column SELF filtering uses for notes.
 */
package io.prisanor.mybatisplus.example;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.prisanor.mybatisplus.domain.BaseEntity;
import io.prisanor.mybatisplus.permission.annotation.DataPermField;
import io.prisanor.mybatisplus.permission.core.DataPermDimension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 示例实体：部门与用户两个维度的权限字段
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@TableName("note")
public class Note extends BaseEntity {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long articleId;

    @DataPermField
    private Long deptId;

    @DataPermField(dimension = DataPermDimension.USER)
    private Long ownerId;
}
