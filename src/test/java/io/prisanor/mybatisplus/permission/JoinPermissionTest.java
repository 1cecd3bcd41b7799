/*
 * Spring Boot integration test checking that the data-permission condition reaches joined tables,
 * subqueries, union branches and WITH items, and that @IgnoreDataPerm on a bean method or class
 * turns it off. Config adds a join strategy and the two reader beans, the fixture script loads the
 * rows, and each assertion compares IDs against the dept-1 data in the class comment.
 */
package io.prisanor.mybatisplus.permission;

import static org.assertj.core.api.Assertions.assertThat;

import io.prisanor.mybatisplus.example.ArticleMapper;
import io.prisanor.mybatisplus.example.ExampleApplication;
import io.prisanor.mybatisplus.permission.annotation.IgnoreDataPerm;
import io.prisanor.mybatisplus.permission.core.JoinPermStrategy;

import java.util.List;

import lombok.RequiredArgsConstructor;

import net.sf.jsqlparser.schema.Table;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.jdbc.Sql;

/**
 * Provider: DEPT with dept 1. Articles 1 and 3 are in dept 1; note 10 (of article 3) and note 12 (of
 * article 2) are in dept 1, note 11 (of article 1) in dept 2.
 */
@SpringBootTest(classes = {ExampleApplication.class, JoinPermissionTest.Config.class})
@Sql("/fixture.sql")
class JoinPermissionTest {

    @Configuration
    @Import({MethodReader.class, ClassReader.class})
    static class Config {
        @Bean
        JoinPermStrategy filterJoins() {
            // Returns true for every table and alias, so all joins in these queries receive a
            // condition.
            return new JoinPermStrategy() {
                @Override
                public boolean filterJoin(Table table, String alias) {
                    return true;
                }
            };
        }
    }

    @RequiredArgsConstructor
    static class MethodReader {
        private final ArticleMapper mapper;

        @IgnoreDataPerm
        public List<Long> ids() {
            return mapper.innerJoinIds();
        }
    }

    // Runs the same query as MethodReader, but the annotation is on the class, not the method.
    @IgnoreDataPerm
    @RequiredArgsConstructor
    static class ClassReader {
        private final ArticleMapper mapper;

        public List<Long> ids() {
            return mapper.innerJoinIds();
        }
    }

    @Autowired
    private ArticleMapper articleMapper;

    @Autowired
    private MethodReader methodReader;

    @Autowired
    private ClassReader classReader;

    @Test
    void leftJoinConditionGoesIntoOnAndOtherJoinsIntoWhere() {
        assertThat(articleMapper.leftJoinIds()).containsExactly(1L, 3L);
        // Article 1 drops out because its note 11 is in dept 2, while the left join above still
        // keeps it.
        assertThat(articleMapper.innerJoinIds()).containsExactly(3L);
    }

    @Test
    void subqueryUnionBranchAndWithItemGetTheirOwnCondition() {
        // Note 12 is in dept 1 but is excluded because its article 2 is not, showing the subquery
        // is filtered too.
        assertThat(articleMapper.noteIdsOfArticles()).containsExactly(10L);
        assertThat(articleMapper.unionIds()).containsExactly(1L, 3L, 10L, 12L);
        assertThat(articleMapper.withIds()).containsExactly(1L, 3L);
    }

    @Test
    void ignoreDataPermOnBeanMethodOrClass() {
        // All three articles return, so no dept condition was applied.
        assertThat(methodReader.ids()).containsExactly(1L, 2L, 3L);
        assertThat(classReader.ids()).containsExactly(1L, 2L, 3L);
    }
}
