/*
 * Mapper for Article that extends ExtendedBaseMapper for cursor paging and adds hand-written SQL
 * for the permission tests. The joins, the subquery, the UNION, the OR condition and the CTE each
 * show where the permission condition lands. The last two queries read every id but opt out, one
 * through IgnoreDataPerm and one through the MyBatis-Plus InterceptorIgnore switch for data
 * permission.
 */
package io.prisanor.mybatisplus.example;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;

import io.prisanor.mybatisplus.cursor.ExtendedBaseMapper;
import io.prisanor.mybatisplus.permission.annotation.IgnoreDataPerm;

import java.util.List;

import org.apache.ibatis.annotations.Select;

public interface ArticleMapper extends ExtendedBaseMapper<Article> {

    @Select("SELECT a.id FROM article a LEFT JOIN note n ON n.article_id = a.id ORDER BY a.id")
    List<Long> leftJoinIds();

    @Select("SELECT a.id FROM article a JOIN note n ON n.article_id = a.id ORDER BY a.id")
    List<Long> innerJoinIds();

    @Select("SELECT n.id FROM note n WHERE n.article_id IN (SELECT a.id FROM article a) ORDER BY n.id")
    List<Long> noteIdsOfArticles();

    @Select("SELECT id FROM article UNION SELECT id FROM note ORDER BY id")
    List<Long> unionIds();

    /**
     * Under DEPT scope for department 1 only article 3 remains, so the condition applies to the
     * whole OR and not to a single branch.
     */
    @Select("SELECT id FROM article WHERE id = 2 OR id = 3 ORDER BY id")
    List<Long> idTwoOrThree();

    @Select("WITH x AS (SELECT id FROM article) SELECT id FROM x ORDER BY id")
    List<Long> withIds();

    @IgnoreDataPerm
    @Select("SELECT id FROM article ORDER BY id")
    List<Long> allIdsIgnored();

    @InterceptorIgnore(dataPermission = "true")
    @Select("SELECT id FROM article ORDER BY id")
    List<Long> allIdsInterceptorIgnored();
}
