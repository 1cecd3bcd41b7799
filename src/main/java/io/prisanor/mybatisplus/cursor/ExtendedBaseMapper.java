/*
 * Adds keyset (cursor) paging to a MyBatis-Plus mapper. The full overload may count matching rows,
 * decodes the incoming cursor with CursorCodec, adds the "after this row" condition through
 * CursorProcessor, sorts by the sort column then the id column, and fetches one row more than the
 * page size. The last row kept is encoded as the next cursor.
 */
package io.prisanor.mybatisplus.cursor;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Assert;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * 拥有游标分页能力的基础 Mapper
 */
public interface ExtendedBaseMapper<T> extends BaseMapper<T> {

    /**
     * 游标分页查询 (不传入第二排序字段 idColumn，不开启 Count)
     */
    default CursorPageResult<T> selectCursorPage(
            LambdaQueryWrapper<T> wrapper,
            String cursorStr,
            int pageSize,
            SFunction<T, ?> sortColumn,
            boolean isAsc) {
        // Delegates with no secondary id column and without a count query.
        return selectCursorPage(wrapper, cursorStr, pageSize, sortColumn, null, isAsc);
    }

    /**
     * 游标分页查询 (自定义可排序的id字段作为第二排序，不开启 Count)
     */
    default CursorPageResult<T> selectCursorPage(
            LambdaQueryWrapper<T> wrapper,
            String cursorStr,
            int pageSize,
            SFunction<T, ?> sortColumn,
            SFunction<T, ?> idColumn,
            boolean isAsc) {
        // Delegates with counting turned off.
        return selectCursorPage(wrapper, cursorStr, pageSize, sortColumn, idColumn, isAsc, false);
    }

    /**
     * 游标分页查询 (自定义可排序的id字段作为第二排序，根据 needTotal 控制是否执行 Count)
     */
    default CursorPageResult<T> selectCursorPage(
            LambdaQueryWrapper<T> wrapper,
            String cursorStr,
            int pageSize,
            SFunction<T, ?> sortColumn,
            SFunction<T, ?> idColumn,
            boolean isAsc,
            boolean needTotal ){
        // 1. 执行总数统计（如果需要）
        Long total = null;
        // Runs before the cursor condition, ordering and LIMIT are added, so the total covers
        // every row matching the caller's filters, not just the rows after the cursor; it also
        // runs before the idColumn check below.
        if (needTotal) {
            // 执行 Count 查询（在应用游标条件和排序之前）
            total = this.selectCount(wrapper);
        }
        // 1. 核心防护：断言不能为空
        Assert.notNull(idColumn, "为了保证分页唯一性，请显式传入 idColumn (如 BaseMediaDO::getOriginId)");
        // 2. 解析游标并应用过滤条件
        CursorDTO cursor = CursorCodec.decode(cursorStr);
        // An empty or undecodable cursor gives null, which means the first page is read.
        if (cursor != null && cursor.getSortValue() != null) {
            // Mutates the caller's wrapper in place, like the ordering and LIMIT below, so that
            // wrapper should not be reused for another page.
            CursorProcessor.apply(wrapper, cursor, sortColumn, idColumn, isAsc);
        }
        // 3. 应用双重排序
        if (isAsc) {
            // The order must match the cursor condition, sort column first and id second, so rows
            // with equal sort values are neither skipped nor repeated between pages.
            wrapper.orderByAsc(sortColumn).orderByAsc(idColumn);
        } else {
            wrapper.orderByDesc(sortColumn).orderByDesc(idColumn);
        }
        // 4. 优化 SQL：限制返回行数 LIMIT pageSize
        // 多查 1 条用于判断是否有下一页
        wrapper.last("LIMIT " + (pageSize + 1));
        // 5. 执行查询
        List<T> list = this.selectList(wrapper);

        // 6. 判断是否存在下一页
        boolean hasMore = list.size() > pageSize;

        // 截取数据
        List<T> resultList = hasMore ? new ArrayList<>(list.subList(0, pageSize)) : list;

        // 7. 生成下一页游标
        String nextCursor = null;
        // With pageSize 20, LIMIT 21 is sent; if 21 rows come back, hasMore is true, the first 20
        // are kept and the 20th becomes the cursor, otherwise nextCursor stays null.
        if (hasMore && !CollectionUtils.isEmpty(resultList)) {
            T lastRecord = resultList.get(resultList.size() - 1);
            // A LocalDateTime value is encoded as milliseconds, and CursorProcessor turns that
            // digit string back into a LocalDateTime on the next call; a null sort value makes
            // encode return null.
            Object lastSortValue = sortColumn.apply(lastRecord);
            // 动态提取第二排序字段（可能是 id 列对应的字段）
            Object lastIdValue = idColumn.apply(lastRecord);
            // 使用该id构建游标
            nextCursor = CursorCodec.encode(new CursorDTO(lastSortValue, String.valueOf(lastIdValue)));
        }
        // 8. 根据 needTotal 返回对应的结果对象
        if (needTotal) {
            // Counted results also carry the total and the page size.
            return CursorPageResult.of(resultList, nextCursor, hasMore, total, pageSize);
        } else {
            return CursorPageResult.of(resultList, nextCursor, hasMore);
        }
    }
}
