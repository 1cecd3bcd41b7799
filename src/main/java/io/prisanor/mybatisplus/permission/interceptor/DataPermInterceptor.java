/*
 * Rewrites each SELECT that MyBatis-Plus is about to run so that every permission-controlled table
 * in it gets an extra row condition, unless the call is exempted. beforeQuery first checks
 * DataPermIgnoreContext, the MyBatis-Plus ignore settings, an @IgnoreDataPerm annotation on the
 * mapper class or method, and a permission type of ALL. Only then does it parse the SQL with
 * JSqlParser and walk the tree: WITH items, set operations, parenthesised and FROM subqueries, and
 * subqueries inside the select list, WHERE, HAVING and ON. For each table, buildPermExpression
 * asks joinStrategy whether to skip it and which dimension applies, looks the column up in
 * DataPermFieldIndex, and lets the current DataPermType's builder turn a PermContext from the
 * provider into a condition. The changed tree is then written back as the SQL to run.
 */
package io.prisanor.mybatisplus.permission.interceptor;

import com.baomidou.mybatisplus.core.plugins.InterceptorIgnoreHelper;
import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;

import io.prisanor.mybatisplus.permission.annotation.IgnoreDataPerm;
import io.prisanor.mybatisplus.permission.core.DataPermDimension;
import io.prisanor.mybatisplus.permission.core.DataPermFieldIndex;
import io.prisanor.mybatisplus.permission.core.DataPermIgnoreContext;
import io.prisanor.mybatisplus.permission.core.DataPermProvider;
import io.prisanor.mybatisplus.permission.core.DataPermType;
import io.prisanor.mybatisplus.permission.core.JoinPermStrategy;
import io.prisanor.mybatisplus.permission.core.PermContext;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.conditional.XorExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class DataPermInterceptor implements InnerInterceptor {

    /**
     * Supplies the current user's id, department ids, custom department ids and the permission
     * type; the type is read again for every table that is rewritten, not once per query.
     */
    private final DataPermProvider provider;
    /**
     * Decides per table and alias whether to skip it, whether a joined table is filtered, and
     * which dimension its condition uses.
     */
    private final JoinPermStrategy joinStrategy;

    @Override
    public void beforeQuery(Executor executor, MappedStatement ms, Object parameter,
                            RowBounds rowBounds, ResultHandler resultHandler, BoundSql boundSql) {
        if (DataPermIgnoreContext.isIgnored()) return;
        // These are the cheap exemptions, checked before the reflective annotation lookup in
        // shouldIgnore.
        if (InterceptorIgnoreHelper.willIgnoreDataPermission(ms.getId()) || shouldIgnore(ms)) return;
        // The wrapper exposes the BoundSql's SQL for writing, which is how the rewritten text
        // reaches execution.
        PluginUtils.MPBoundSql mpBs = PluginUtils.mpBoundSql(boundSql);
        String sql = mpBs.sql();
        try {
            // ALL means no restriction, so unrestricted users skip parsing entirely.
            if (currentPermType() == DataPermType.ALL) {
                return;
            }
            // Text that parses as something other than a Select fails this cast and ends up in the
            // RuntimeException below.
            Select select = (Select) CCJSqlParserUtil.parse(sql);
            processSelect(select);
            // The parsed tree was changed in place, so rendering it yields the SQL with the
            // conditions added.
            mpBs.sql(select.toString());
        } catch (Exception e) {
            // Any parse or rewrite failure stops the query, so it never runs without its
            // conditions.
            throw new RuntimeException("数据权限解析失败", e);
        }
    }

    private void processSelect(Select select) {
        if (select == null) {
            return;
        }
        // CTE bodies are rewritten first, so any query that reads a CTE gets rows that are already
        // filtered.
        processWithItems(select.getWithItemsList());

        if (select instanceof PlainSelect ps) {
            processPlainSelect(ps);
        } else if (select instanceof ParenthesedSelect parenthesed) {
            processSelect(parenthesed.getSelect());
        } else if (select instanceof SetOperationList set) {
            List<Select> selects = set.getSelects();
            if (selects != null) {
                selects.forEach(this::processSelect);
            }
        }
    }

    /**
     * Nested selects are rewritten before the outer WHERE gets its condition, so each subquery's
     * own tables are filtered inside that subquery.
     */
    private void processPlainSelect(PlainSelect ps) {
        processFromItem(ps.getFromItem());
        processSelectItems(ps.getSelectItems());
        processExpression(ps.getWhere());
        processExpression(ps.getHaving());

        // With FROM orders o WHERE o.a = 1 OR o.b = 2, the WHERE becomes (o.a = 1 OR o.b = 2) AND
        // the condition for o.
        ps.setWhere(buildTableExpression(ps.getFromItem(), ps.getWhere()));

        List<Join> joins = ps.getJoins();
        if (joins == null) {
            return;
        }
        for (Join join : joins) {
            FromItem right = join.getRightItem();
            processFromItem(right);
            processExpression(join.getOnExpression());
            if (!shouldFilterJoin(right)) {
                continue;
            }

            Expression perm = buildPermExpression(right);
            if (perm == null) {
                continue;
            }

            // For a plain LEFT JOIN the condition goes into ON, so left-side rows are kept with
            // nulls when the right row is not permitted. In WHERE it would drop those left rows.
            // Inner, right and full joins take it in WHERE instead.
            if (join.isLeft() && !join.isRight() && !join.isFull()) {
                setJoinOnExpression(join, and(join.getOnExpression(), perm));
            } else {
                ps.setWhere(and(ps.getWhere(), perm));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setJoinOnExpression(Join join, Expression expression) {
        // This replaces every existing ON expression with the single combined one; a null argument
        // clears them.
        join.setOnExpressions(expression == null ? null : Collections.singletonList(expression));
    }

    private boolean shouldFilterJoin(FromItem fromItem) {
        if (!(fromItem instanceof Table table)) {
            return false;
        }
        // Without an alias the table name itself is the qualifier, matching how the SQL refers to
        // the table.
        String alias = table.getAlias() == null ? table.getName() : table.getAlias().getName();
        return joinStrategy.filterJoin(table, alias);
    }

    private void processSelectItems(List<SelectItem<?>> selectItems) {
        if (selectItems == null) {
            return;
        }
        for (SelectItem<?> item : selectItems) {
            processExpression(item.getExpression());
        }
    }

    private void processWithItems(List<WithItem<?>> withItems) {
        if (withItems == null) {
            return;
        }
        for (WithItem<?> item : withItems) {
            ParenthesedSelect select = item.getSelect();
            if (select != null) {
                processSelect(select.getSelect());
            }
        }
    }

    private void processFromItem(FromItem fromItem) {
        if (fromItem instanceof ParenthesedSelect ps) {
            processSelect(ps.getSelect());
        }
    }

    /**
     * The adapter's default visits descend into the expression's parts; these overrides send each
     * embedded subquery (IN, EXISTS, scalar) back through processSelect.
     */
    private void processExpression(Expression expression) {
        if (expression == null) {
            return;
        }
        expression.accept(new ExpressionVisitorAdapter<Void>() {
            @Override
            public <S> Void visit(ParenthesedSelect select, S context) {
                processSelect(select.getSelect());
                return null;
            }

            @Override
            public <S> Void visit(Select select, S context) {
                processSelect(select);
                return null;
            }
        }, null);
    }

    private Expression buildTableExpression(FromItem fromItem, Expression current) {
        return and(current, buildPermExpression(fromItem));
    }

    /**
     * Returns null, which means no condition, for anything but a plain table, for tables the
     * strategy ignores, and for tables with no column for the dimension.
     */
    private Expression buildPermExpression(FromItem fromItem) {
        if (!(fromItem instanceof Table table)) {
            return null;
        }
        String alias = table.getAlias() == null ? table.getName() : table.getAlias().getName();
        if (joinStrategy.ignore(table, alias)) {
            return null;
        }
        DataPermDimension dimension = joinStrategy.dimension(table, alias);
        String column = getPermColumn(table.getName(), dimension);
        if (column == null) {
            return null;
        }
        // A table dept_order aliased o with column dept_id gives o.dept_id, so the condition stays
        // unambiguous across joins.
        String qualifiedCol = alias + "." + column;
        PermContext ctx = PermContext.builder()
                .userId(provider.userId())
                .deptIds(provider.deptIds())
                .customDeptIds(provider.customDeptIds())
                .dimension(dimension)
                .column(qualifiedCol)
                .build();
        Expression expression = currentPermType().getBuilder().apply(ctx);
        // A builder that returns null yields 1 < 0, so the table returns no rows rather than going
        // unfiltered.
        return expression == null ? denyAll() : expression;
    }

    /**
     * SELF always uses the USER dimension whatever the strategy chose. A table listed in the index
     * without a user field falls back to the column creator, while an unlisted table gets null and
     * so no condition.
     */
    private String getPermColumn(String tableName, DataPermDimension dimension) {
        if (currentPermType() == DataPermType.SELF) {
            String userColumn = DataPermFieldIndex.getField(tableName, DataPermDimension.USER);
            return userColumn == null && DataPermFieldIndex.hasTable(tableName) ? "creator" : userColumn;
        }
        return DataPermFieldIndex.getField(tableName, dimension);
    }

    private DataPermType currentPermType() {
        DataPermType type = provider.dataPermType();
        // A provider that gives no type is treated as ALL, so beforeQuery leaves the query
        // unchanged.
        return type == null ? DataPermType.ALL : type;
    }

    /**
     * A null side yields the other side, so a missing WHERE simply becomes the permission
     * condition. An OR or XOR is put in parentheses, so the condition binds to all its branches.
     */
    private static Expression and(Expression a, Expression b) {
        if (a == null) return b;
        if (b == null) return a;
        // With a = x = 1 OR y = 2 and b = dept_id IN (1, 2) the result is (x = 1 OR y = 2) AND
        // dept_id IN (1, 2).
        boolean weaker = a instanceof OrExpression || a instanceof XorExpression;
        return new AndExpression(weaker ? new ParenthesedExpressionList<>(a) : a, b);
    }

    /**
     * 1 < 0 is false for every row, so it filters everything out while keeping the SQL valid.
     */
    private static Expression denyAll() {
        MinorThan expression = new MinorThan();
        expression.setLeftExpression(new LongValue(1));
        expression.setRightExpression(new LongValue(0));
        return expression;
    }

    /**
     * A statement id of com.x.UserMapper.selectList splits into class com.x.UserMapper and method
     * selectList. An id with no dot, or one that starts or ends with its last dot, is never
     * exempt.
     */
    private static boolean shouldIgnore(MappedStatement ms) {
        String id = ms.getId();
        int index = id.lastIndexOf('.');
        if (index <= 0 || index == id.length() - 1) {
            return false;
        }
        String className = id.substring(0, index);
        String methodName = id.substring(index + 1);
        try {
            Class<?> mapperClass = Class.forName(className);
            if (mapperClass.isAnnotationPresent(IgnoreDataPerm.class)) {
                return true;
            }
            // getMethods covers public and inherited methods, and an annotation on any overload
            // with that name exempts the statement.
            for (Method method : mapperClass.getMethods()) {
                if (method.getName().equals(methodName)
                        && method.isAnnotationPresent(IgnoreDataPerm.class)) {
                    return true;
                }
            }
        } catch (ClassNotFoundException ignored) {
            // A mapper class that cannot be loaded is treated as not exempt, so the query is still
            // filtered.
            return false;
        }
        return false;
    }
}
