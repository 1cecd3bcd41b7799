/*
 * Maps each permission type to a builder that turns a PermContext into a jsqlparser condition, or
 * null for no condition. ALL never filters. SELF compares the column with the user ID, and DEPT
 * and CUSTOM build an IN list over the department or custom department IDs.
 */
package io.prisanor.mybatisplus.permission.core;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;

/**
 * 数据权限过滤器
 */
@AllArgsConstructor
@Getter
public enum DataPermType {
    ALL(ctx -> null),
    SELF(ctx -> eq(ctx.getColumn(), ctx.getUserId())),
    DEPT(ctx -> in(ctx.getColumn(), ctx.getDeptIds())),
    CUSTOM(ctx -> in(ctx.getColumn(), ctx.getCustomDeptIds()));

    private final Function<PermContext, Expression> builder;


    private static Expression eq(String col, String val) {
        // A missing column or value gives null, which means no condition is added.
        if (col == null || val == null) {
            return null;
        }
        EqualsTo e = new EqualsTo();
        e.setLeftExpression(new Column(col));
        // A value made only of digits becomes a numeric literal and anything else a quoted string:
        // "42" gives 42, "a42" gives 'a42'.
        e.setRightExpression(isNumeric(val) ? new LongValue(val) : new StringValue(val));
        return e;
    }

    private static Expression in(String col, Set<String> ids) {
        // An empty set also gives null, since an empty IN list is not valid SQL.
        if (col == null || ids == null || ids.isEmpty()) {
            return null;
        }
        InExpression in = new InExpression();
        in.setLeftExpression(new Column(col));
        List<Expression> values = ids.stream()
                .map(id -> isNumeric(id) ? (Expression) new LongValue(id) : new StringValue(id))
                .collect(Collectors.toList());
        in.setRightExpression(new ParenthesedExpressionList<>(values));
        return in;
    }

    private static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // A sign or decimal point makes the value non-numeric, so "-1" and "1.5" are quoted as
        // strings.
        return str.chars().allMatch(Character::isDigit);
    }

}
