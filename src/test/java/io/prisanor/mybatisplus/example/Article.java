/*
 * Test entity on the article table, extending BaseDO for its audit columns. The department column
 * carries the permission field, tags pass through JobDataTypeHandler as JSON text, and ids come
 * from the article_seq sequence. autoResultMap is set so that reads also apply the type handler
 * and tags come back as KVPairs.
 */
package io.prisanor.mybatisplus.example;

import com.baomidou.mybatisplus.annotation.KeySequence;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.prisanor.common.domain.KVPairs;
import io.prisanor.mybatisplus.datasource.core.BaseDO;
import io.prisanor.mybatisplus.permission.annotation.DataPermField;
import io.prisanor.mybatisplus.typehandler.JobDataTypeHandler;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 示例实体：部门维度权限，无用户维度字段（SELF 按 creator 过滤），id 取自序列
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@TableName(value = "article", autoResultMap = true)
@KeySequence("article_seq")
public class Article extends BaseDO {

    @TableId
    private Long id;

    private String title;

    @DataPermField
    private Long deptId;

    /**
     * Stored as one JSON array string, as the round-trip test checks.
     */
    @TableField(typeHandler = JobDataTypeHandler.class)
    private List<KVPairs> tags;
}
