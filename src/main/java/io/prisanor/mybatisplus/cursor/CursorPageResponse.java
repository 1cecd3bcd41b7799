package io.prisanor.mybatisplus.cursor;

import java.util.List;

import lombok.Data;

/**
 * 游标分页响应
 *
 * @param <T> 数据类型
 */
@Data
public class CursorPageResponse<T> {

    /**
     * 当前页数据
     */
    private List<T> records;

    /**
     * 下一页游标值（如果 hasMore = true），否则为 null
     */
    private String nextCursor;

    /**
     * 是否有下一页
     */
    private Boolean hasMore;
}
