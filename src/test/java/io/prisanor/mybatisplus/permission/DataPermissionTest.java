/*
 * Integration tests of data permission filtering on the fixture rows. They cover each permission
 * type's condition, the field index built at startup, the ways to switch filtering off, and the
 * Reactor hook that carries the context across threads. Each test starts from DEPT scope for
 * department 1, custom department 2 and user 7, because the provider singleton keeps changes
 * between tests.
 */
package io.prisanor.mybatisplus.permission;

import static org.assertj.core.api.Assertions.assertThat;

import io.prisanor.mybatisplus.example.Article;
import io.prisanor.mybatisplus.example.ArticleMapper;
import io.prisanor.mybatisplus.example.ExampleApplication;
import io.prisanor.mybatisplus.example.ExampleApplication.ExampleDataPermProvider;
import io.prisanor.mybatisplus.example.Note;
import io.prisanor.mybatisplus.example.NoteMapper;
import io.prisanor.mybatisplus.permission.core.DataPermContext;
import io.prisanor.mybatisplus.permission.core.DataPermDimension;
import io.prisanor.mybatisplus.permission.core.DataPermFieldIndex;
import io.prisanor.mybatisplus.permission.core.DataPermIgnoreContext;
import io.prisanor.mybatisplus.permission.core.DataPermType;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.jdbc.Sql;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@SpringBootTest(classes = ExampleApplication.class)
@Sql("/fixture.sql")
class DataPermissionTest {

    @Autowired
    private ArticleMapper articleMapper;

    @Autowired
    private NoteMapper noteMapper;

    @Autowired
    private ExampleDataPermProvider provider;

    @BeforeEach
    void defaultProvider() {
        provider.dataPermType(DataPermType.DEPT).deptIds(Set.of("1")).customDeptIds(Set.of("2")).userId("7");
    }

    @Test
    void eachTypeAddsItsCondition() {
        // Department 1 owns articles 1 and 3 in the fixture.
        assertThat(articleIds()).containsExactly(1L, 3L);
        // the condition holds for every branch of an OR in the WHERE clause
        assertThat(articleMapper.idTwoOrThree()).containsExactly(3L);
        // CUSTOM uses customDeptIds, department 2, giving articles 2 and 4.
        provider.dataPermType(DataPermType.CUSTOM);
        assertThat(articleIds()).containsExactly(2L, 4L);
        // ALL adds no condition, so all five articles come back.
        provider.dataPermType(DataPermType.ALL);
        assertThat(articleIds()).containsExactly(1L, 2L, 3L, 4L, 5L);
        // SELF: the USER-dimension column where the entity has one, else creator
        provider.dataPermType(DataPermType.SELF);
        // Article has no USER column, so SELF matches creator 7 and returns articles 1 and 2; for
        // Note it matches owner_id 7 and returns note 10.
        assertThat(articleIds()).containsExactly(1L, 2L);
        assertThat(noteMapper.selectList(null)).extracting(Note::getId).containsExactly(10L);
        // An empty department set returns no rows; the condition is not dropped.
        provider.dataPermType(DataPermType.DEPT).deptIds(Set.of());
        assertThat(articleIds()).isEmpty();
    }

    @Test
    void fieldIndexHoldsMappedEntitiesAfterStartUp() {
        // Lookups return snake_case column names, and a dimension the entity lacks gives null.
        assertThat(DataPermFieldIndex.getField("article", DataPermDimension.DEPT)).isEqualTo("dept_id");
        assertThat(DataPermFieldIndex.getField("note", DataPermDimension.USER)).isEqualTo("owner_id");
        assertThat(DataPermFieldIndex.getField("article", DataPermDimension.USER)).isNull();
    }

    @Test
    void ignoreSwitchesLeaveSqlUnfiltered() {
        // Both opt-out queries see every row even though the scope is DEPT.
        assertThat(articleMapper.allIdsIgnored()).containsExactly(1L, 2L, 3L, 4L, 5L);
        assertThat(articleMapper.allIdsInterceptorIgnored()).containsExactly(1L, 2L, 3L, 4L, 5L);
        // enter marks this thread; exit in finally makes sure the later assertion runs filtered
        // again.
        DataPermIgnoreContext.enter();
        try {
            assertThat(articleIds()).containsExactly(1L, 2L, 3L, 4L, 5L);
        } finally {
            DataPermIgnoreContext.exit();
        }
        // After exit the DEPT filter applies again.
        assertThat(articleIds()).containsExactly(1L, 3L);
    }

    @Test
    void reactorWorkSeesTheSchedulingThreadsContext() throws Exception {
        // A single-thread executor gives a known worker thread whose own context can be checked
        // after the task has run.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Sets this thread's context directly; the hook must carry this exact instance to the
        // worker threads.
        DataPermContext.set(Set.of(1), Set.of("1"), "7", "alice", "token");
        try {
            DataPermContext.Ctx ctx = DataPermContext.get();
            // isSameAs checks that the same Ctx object arrives on boundedElastic and on the
            // executor-backed scheduler.
            assertThat(Mono.fromCallable(DataPermContext::get).subscribeOn(Schedulers.boundedElastic()).block())
                    .isSameAs(ctx);
            assertThat(Mono.fromCallable(DataPermContext::get).subscribeOn(Schedulers.fromExecutorService(worker))
                    .block()).isSameAs(ctx);
            // the worker thread's own (empty) context is back after the task
            assertThat(worker.submit(DataPermContext::get).get()).isNull();
        } finally {
            // clear removes this thread's context so later tests on the thread do not inherit it.
            DataPermContext.clear();
            worker.shutdown();
        }
    }

    private List<Long> articleIds() {
        return articleMapper.selectList(null).stream().map(Article::getId).sorted().toList();
    }
}
