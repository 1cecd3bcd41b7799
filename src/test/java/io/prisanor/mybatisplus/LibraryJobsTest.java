/*
 * Integration tests against the example application, with @Sql reloading the fixture data before
 * each test method. They cover the single interceptor chain (pagination after permission filtering
 * and refusal of an update without conditions), audit field filling for both entity bases, ids
 * drawn from a sequence, cursor paging across every row, and the JSON column type handler. Each
 * test starts with the provider at ALL for user 7, so rows are unfiltered unless a test narrows
 * the scope.
 */
package io.prisanor.mybatisplus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.incrementer.H2KeyGenerator;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.prisanor.common.domain.KVPairs;
import io.prisanor.mybatisplus.cursor.CursorPageResult;
import io.prisanor.mybatisplus.example.Article;
import io.prisanor.mybatisplus.example.ArticleMapper;
import io.prisanor.mybatisplus.example.ExampleApplication;
import io.prisanor.mybatisplus.example.ExampleApplication.ExampleDataPermProvider;
import io.prisanor.mybatisplus.example.Note;
import io.prisanor.mybatisplus.example.NoteMapper;
import io.prisanor.mybatisplus.permission.core.DataPermType;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.jdbc.Sql;

@SpringBootTest(classes = ExampleApplication.class)
@Sql("/fixture.sql")
class LibraryJobsTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ArticleMapper articleMapper;

    @Autowired
    private NoteMapper noteMapper;

    @Autowired
    private ExampleDataPermProvider provider;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void seeAllRows() {
        // The provider is a singleton changed by tests, so it is reset here; otherwise a DEPT
        // scope left by one test would filter the next.
        provider.dataPermType(DataPermType.ALL).userId("7").userName("alice");
    }

    @Test
    void interceptorChainPagesAndRefusesUnboundedUpdate() {
        // Exactly one MybatisPlusInterceptor may exist, and it serves both for paging and for
        // refusing the unbounded update below.
        assertThat(context.getBeansOfType(MybatisPlusInterceptor.class)).hasSize(1);
        // the count runs on the permission-filtered SQL: dept 1 has articles 1 and 3
        provider.dataPermType(DataPermType.DEPT).deptIds(Set.of("1"));
        // Page 2 of size 1 over the filtered rows 1 and 3: the count is 2 and the single record is
        // article 3, so the count runs after permission filtering.
        Page<Article> page = articleMapper.selectPage(new Page<>(2, 1), null);
        assertThat(page.getTotal()).isEqualTo(2);
        assertThat(page.getRecords()).extracting(Article::getId).containsExactly(3L);
        // A null wrapper produces an UPDATE with no WHERE clause, and the chain throws instead of
        // running it.
        assertThatThrownBy(() -> articleMapper.update(new Article().setTitle("x"), null))
                .hasStackTraceContaining("Prohibition of table update operation");
    }

    @Test
    void auditFieldsAreFilledOnInsertAndUpdate() {
        // The caller sets no creator or times; the fill handler supplies them, using the
        // provider's user 7.
        Article article = new Article().setTitle("t").setDeptId(1L);
        articleMapper.insert(article);
        Article stored = articleMapper.selectById(article.getId());
        assertThat(stored.getCreator()).isEqualTo("7");
        assertThat(stored.getUpdater()).isEqualTo("7");
        assertThat(stored.getDeleted()).isFalse();
        assertThat(stored.getCreateTime()).isNotNull();
        // The update time is set to time 0 before updating, so a later value proves that
        // INSERT_UPDATE overwrote what the caller set.
        stored.setUpdateTime(new Date(0));
        articleMapper.updateById(stored);
        assertThat(articleMapper.selectById(article.getId()).getUpdateTime()).isAfter(new Date(0));

        // Note extends BaseEntity, whose fill gives the numeric user id 7, the user name and
        // delete flag 0.
        Note note = new Note().setArticleId(article.getId()).setDeptId(1L);
        noteMapper.insert(note);
        Note storedNote = noteMapper.selectById(note.getId());
        assertThat(storedNote.getCreateUserId()).isEqualTo(7L);
        assertThat(storedNote.getCreateUser()).isEqualTo("alice");
        assertThat(storedNote.getDeleted()).isZero();
        // Switching the provider to user 8 and clearing the updater fields checks that the update
        // fill takes the current user.
        provider.userId("8").userName("bob");
        storedNote.setUpdateUserId(null);
        storedNote.setUpdateUser(null);
        // An early update time is replaced on update, so the stored value ends after createTime.
        storedNote.setUpdateTime(LocalDateTime.of(2000, 1, 1, 0, 0));
        noteMapper.updateById(storedNote);
        storedNote = noteMapper.selectById(note.getId());
        assertThat(storedNote.getUpdateUserId()).isEqualTo(8L);
        assertThat(storedNote.getUpdateUser()).isEqualTo("bob");
        assertThat(storedNote.getUpdateTime()).isAfter(storedNote.getCreateTime());
    }

    @Test
    void keySequenceGivesTheIds() {
        // For the H2 datasource the key generator bean is H2KeyGenerator, which feeds the
        // @KeySequence ids.
        assertThat(context.getBean("keyGenerator")).isInstanceOf(H2KeyGenerator.class);
        Article first = new Article().setTitle("first");
        Article second = new Article().setTitle("second");
        articleMapper.insert(first);
        articleMapper.insert(second);
        // Reading the next sequence value after two inserts: if it is n, the inserts got n-2 and
        // n-1, so the ids came from article_seq in order.
        Long next = jdbcTemplate.queryForObject("SELECT NEXT VALUE FOR article_seq", Long.class);
        assertThat(List.of(first.getId(), second.getId())).containsExactly(next - 2, next - 1);
    }

    @Test
    void cursorPagesWalkEveryRowOnce() {
        // Five fixture articles at page size 2 give pages of 2, 2 and 1; every id must appear once
        // and in order, and the last page ends the loop with no more rows.
        List<Long> seen = new ArrayList<>();
        String cursor = null;
        CursorPageResult<Article> page;
        do {
            page = articleMapper.selectCursorPage(new LambdaQueryWrapper<>(), cursor, 2,
                    Article::getCreateTime, Article::getId, true, true);
            // The total counts all five rows on every page, not just the rows that remain.
            assertThat(page.getTotal()).isEqualTo(5);
            page.getRecords().forEach(article -> seen.add(article.getId()));
            cursor = page.getNextCursor();
        } while (page.getHasMore());
        assertThat(seen).containsExactly(1L, 2L, 3L, 4L, 5L);
        // The last page has no next cursor.
        assertThat(cursor).isNull();

        // a cursor that does not decode starts from the first page
        assertThat(articleMapper.selectCursorPage(new LambdaQueryWrapper<>(), "%%%", 2,
                Article::getCreateTime, Article::getId, true).getRecords())
                .extracting(Article::getId).containsExactly(1L, 2L);
    }

    @Test
    void jsonColumnRoundTrips() {
        // Two pairs are stored through JobDataTypeHandler; reading back must give equal KVPairs,
        // and the raw column must hold the Gson JSON array.
        List<KVPairs> tags = List.of(new KVPairs("k1", "v1"), new KVPairs("k2", "v2"));
        Article article = new Article().setTitle("json").setTags(tags);
        articleMapper.insert(article);
        assertThat(articleMapper.selectById(article.getId()).getTags()).isEqualTo(tags);
        // Reading the column as a plain String shows the stored text without going through the
        // type handler.
        assertThat(jdbcTemplate.queryForObject("SELECT tags FROM article WHERE id = ?", String.class, article.getId()))
                .isEqualTo("[{\"key\":\"k1\",\"value\":\"v1\"},{\"key\":\"k2\",\"value\":\"v2\"}]");
    }
}
