/*
 * Spring Boot application for the examples and tests, scanning the example mappers. It exposes a
 * mutable DataPermProvider bean that tests adjust between queries. At startup it inserts three
 * articles for each of departments 1 and 2, then prints a plain query, a cursor page and a
 * QueryGenerator filter result, all under the provider's DEPT scope.
 */
package io.prisanor.mybatisplus.example;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import io.prisanor.common.domain.KVPairs;
import io.prisanor.mybatisplus.common.Filter;
import io.prisanor.mybatisplus.common.QueryGenerator;
import io.prisanor.mybatisplus.cursor.CursorPageResult;
import io.prisanor.mybatisplus.permission.core.DataPermProvider;
import io.prisanor.mybatisplus.permission.core.DataPermType;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例应用：H2 内存库，开启数据权限，启动时写入几行并打印查询结果
 */
@SpringBootApplication
@MapperScan("io.prisanor.mybatisplus.example")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 当前用户 7（alice），部门 1，自定义部门 2；实际应用从登录信息中取
     */
    @Data
    @Accessors(fluent = true)
    public static class ExampleDataPermProvider implements DataPermProvider {
        /**
         * Fluent setters return this, so tests chain changes; since the bean is a singleton, a
         * change lasts until something resets it.
         */
        private DataPermType dataPermType = DataPermType.DEPT;
        private Set<String> deptIds = Set.of("1");
        private Set<String> customDeptIds = Set.of("2");
        private String userId = "7";
        private String userName = "alice";
    }

    @Bean
    public ExampleDataPermProvider dataPermProvider() {
        return new ExampleDataPermProvider();
    }

    @Bean
    public CommandLineRunner exampleRunner(ArticleMapper articleMapper) {
        return args -> {
            // Two departments times three articles gives six rows titled "article 1-1" to "article
            // 2-3", each tagged with its department.
            for (long dept = 1; dept <= 2; dept++) {
                for (int i = 1; i <= 3; i++) {
                    articleMapper.insert(new Article().setTitle("article " + dept + "-" + i).setDeptId(dept)
                            .setTags(List.of(new KVPairs("dept", String.valueOf(dept)))));
                }
            }
            // Under the default DEPT scope only department 1 rows come back.
            System.out.println("plain query (dept 1 only): " + articleMapper.selectList(null));
            // First cursor page of size 2, with no starting cursor.
            CursorPageResult<Article> page = articleMapper.selectCursorPage(new LambdaQueryWrapper<>(), null, 2,
                    Article::getCreateTime, Article::getId, true, true);
            System.out.println("cursor page: " + page);
            // Offset 0, size 10; with department 1 visible, "-2" matches only "article 1-2" among
            // the rows inserted here.
            QueryWrapper<Article> filter = QueryGenerator.buildListQueryWrapper(0, 10,
                    List.of(new Filter("title", "like", "-2", null)), null);
            System.out.println("QueryGenerator filter title like '-2': " + articleMapper.selectList(filter));
        };
    }
}
