/*
 * Request body for one page of cursor paging: the opaque cursor string and a page size.
 */
package io.prisanor.mybatisplus.cursor;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 游标分页请求基础类
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "游标分页请求基础类")
public class CursorPageRequest implements Serializable {

    @Schema(description = "游标字符串（第一页传空，后续传上一页返回的 nextCursor）")
    private String cursor;

    /**
     * Validation allows 1 to 100; getSize still returns 20 when the value is null or not positive.
     */
    @Min(value = 1, message = "每页数量不能小于1")
    @Max(value = 100, message = "每页数量不能超过100")
    @Builder.Default // 让 Lombok 识别默认值
    @Schema(description = "每页大小", defaultValue = "20")
    private Integer size = 20;

    /**
     * 获取页面大小
     */
    public Integer getSize() {
        // 增加一层防护：如果传入的值无效，则使用默认值
        return (size != null && size > 0) ? size : 20;
    }
}
