/*
 * Response of a cursor-paged query: the page's records, the cursor string for the next page, a
 * more-pages flag and, when asked for, the total count and page size. Two static factories build
 * it, and the longer one delegates to the shorter and then adds the totals.
 */
package io.prisanor.mybatisplus.cursor;

import java.util.List;

import lombok.Data;

/**
 * 游标分页响应
 *
 * @param <T> 数据类型
 */
@Data
public class CursorPageResult<T> {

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

    /**
     * 总数（needTotal 为 true 时才有）
     */
    private Long total;

    /**
     * 每页大小（needTotal 为 true 时才有）
     */
    private Integer pageSize;

    /**
     * Leaves total and pageSize null, so callers that did not ask for a total see neither.
     */
    public static <T> CursorPageResult<T> of(List<T> records, String nextCursor, boolean hasMore) {
        CursorPageResult<T> result = new CursorPageResult<>();
        result.setRecords(records);
        result.setNextCursor(nextCursor);
        result.setHasMore(hasMore);
        return result;
    }

    /**
     * pageSize is a primitive int, so this overload always sets it, while total is passed through
     * even when null.
     */
    public static <T> CursorPageResult<T> of(List<T> records, String nextCursor, boolean hasMore, Long total, int pageSize) {
        CursorPageResult<T> result = of(records, nextCursor, hasMore);
        result.setTotal(total);
        result.setPageSize(pageSize);
        return result;
    }
}
