/*
 * Unit tests of the two query builders that compare the generated SQL text, with no database.
 * QueryGenerator turns filters and orders into a list wrapper with a limit or into a page wrapper,
 * and it rejects blank properties, unknown operators and column names that are not plain
 * identifiers. QueryWrapperUtil builds a wrapper either from an annotated query object or from
 * filters and orders.
 */
package io.prisanor.mybatisplus.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import io.prisanor.common.exception.BizException;
import io.prisanor.mybatisplus.common.query.Between;
import io.prisanor.mybatisplus.common.query.EQ;
import io.prisanor.mybatisplus.common.query.IN;
import io.prisanor.mybatisplus.common.query.Like;
import io.prisanor.mybatisplus.common.query.Logic;
import io.prisanor.mybatisplus.common.query.NE;
import io.prisanor.mybatisplus.common.query.RangeBean;
import io.prisanor.mybatisplus.utils.QueryWrapperUtil;

import java.io.Serializable;
import java.util.List;

import org.junit.jupiter.api.Test;

class QueryBuildersTest {

    @Test
    void queryGeneratorBuildsListAndPageWrappers() {
        // userName is case-insensitive, so the column is wrapped in LOWER and "Bob" is bound as
        // "bob"; the long array expands to one IN placeholder per element.
        List<Filter> filters = List.of(new Filter("userName", "eq", "Bob", true), new Filter("age", "ge", 18, null),
                new Filter("deptId", "in", new long[]{1, 2}, null), new Filter("remark", "isNull", null, null));
        List<Order> orders = List.of(new Order("createTime", Order.Direction.desc));
        // Offset 20 and size 10 come out as "limit 20,10" after the ORDER BY.
        QueryWrapper<Object> list = QueryGenerator.buildListQueryWrapper(20, 10, filters, orders);
        assertThat(list.getTargetSql()).isEqualTo(
                "(LOWER(user_name) = ? AND age >= ? AND dept_id IN (?,?) AND remark IS NULL) ORDER BY create_time DESC limit 20,10");
        assertThat(list.getParamNameValuePairs()).containsValues("bob", 18, 1L, 2L);
        // The page wrapper has the same conditions and order but no limit clause.
        QueryWrapper<Object> page = QueryGenerator.buildPageQueryWrapper(new Pageable(filters, orders));
        assertThat(page.getTargetSql()).isEqualTo(
                "(LOWER(user_name) = ? AND age >= ? AND dept_id IN (?,?) AND remark IS NULL) ORDER BY create_time DESC");
    }

    @Test
    void queryGeneratorRejectsBlankPropertyUnknownOperatorAndUnsafeColumn() {
        // A blank property, the unknown operator "between" and a property with a semicolon each
        // raise BizException.
        assertThatThrownBy(() -> QueryGenerator.buildListQueryWrapper(null, null,
                List.of(new Filter(" ", "eq", 1, null)), null)).isInstanceOf(BizException.class);
        assertThatThrownBy(() -> QueryGenerator.buildListQueryWrapper(null, null,
                List.of(new Filter("age", "between", 1, null)), null)).isInstanceOf(BizException.class);
        assertThatThrownBy(() -> QueryGenerator.buildListQueryWrapper(null, null,
                List.of(new Filter("age;drop table t", "eq", 1, null)), null)).isInstanceOf(BizException.class);
        // Order properties are checked too: a name carrying its own direction and a subquery is
        // refused.
        assertThatThrownBy(() -> QueryGenerator.buildListQueryWrapper(null, null, null,
                List.of(new Order("id desc,(select 1)", Order.Direction.asc)))).isInstanceOf(BizException.class);
    }

    /**
     * The query object's fields drive QueryWrapperUtil: an annotation picks the operator, an
     * unannotated RangeBean becomes BETWEEN, another unannotated value becomes equality, and null
     * fields are skipped.
     */
    static class ArticleQuery implements Serializable {
        private static final long serialVersionUID = 1L;
        @EQ
        String title = "t";
        /**
         * logic = or joins summary to the previous condition with OR, giving "title = ? OR summary
         * LIKE ?".
         */
        @Like(logic = Logic.or)
        String summary = "s";
        @IN
        List<Long> deptId = List.of(1L, 2L);
        /**
         * A primitive int array expands like a list, to two IN placeholders.
         */
        @IN
        int[] level = {3, 4};
        @NE
        Integer status = 0;
        @Between
        RangeBean<Integer> age = new RangeBean<>(1, 9);
        RangeBean<Integer> score = new RangeBean<>(5, 6);
        Long ownerId = 7L;
        String ignored = null;
    }

    @Test
    void queryWrapperUtilBuildsFromQueryObject() {
        // The expected text fixes both the operator chosen for each field and the AND/OR joins
        // between them.
        assertThat(QueryWrapperUtil.build(new ArticleQuery()).getTargetSql()).isEqualTo("(title = ? OR summary LIKE ?"
                + " AND dept_id IN (?,?) AND level IN (?,?) AND status <> ? AND age BETWEEN ? AND ?"
                + " AND score BETWEEN ? AND ? AND owner_id = ?)");
    }

    @Test
    void queryWrapperUtilBuildsFromFiltersAndOrders() {
        // Here an empty property is skipped instead of rejected, a null direction sorts
        // descending, and like wraps the lowered value as "%bo%".
        QueryWrapper<Object> wrapper = QueryWrapperUtil.build(
                List.of(new Filter("userName", "like", "Bo", true), new Filter("deptId", "in", List.of(1, 2), null),
                        new Filter("", "eq", 1, null)),
                List.of(new Order("createTime", null)));
        assertThat(wrapper.getTargetSql()).isEqualTo("(LOWER(user_name) LIKE ? AND dept_id IN (?,?)) ORDER BY create_time DESC");
        assertThat(wrapper.getParamNameValuePairs()).containsValue("%bo%");
        // "t.a.b" has more than one dot and is refused with IllegalArgumentException rather than
        // BizException.
        assertThatThrownBy(() -> QueryWrapperUtil.build(List.of(new Filter("age", "eq", 1, null)),
                List.of(new Order("t.a.b", Order.Direction.asc)))).isInstanceOf(IllegalArgumentException.class);
    }
}
