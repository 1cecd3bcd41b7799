/*
 * Checks the conditions of PrisanorMybatisAutoConfiguration with ApplicationContextRunner, so no
 * database or full application starts. The data permission interceptor must need both its enabling
 * property and a provider bean, and the key generator must follow the database type in the
 * datasource URL.
 */
package io.prisanor.mybatisplus;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.core.incrementer.IKeyGenerator;
import com.baomidou.mybatisplus.extension.incrementer.PostgreKeyGenerator;

import io.prisanor.mybatisplus.permission.core.DataPermProvider;
import io.prisanor.mybatisplus.permission.core.DataPermType;
import io.prisanor.mybatisplus.permission.interceptor.DataPermInterceptor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class AutoConfigurationConditionsTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(PrisanorMybatisAutoConfiguration.class));

    @Test
    void dataPermInterceptorNeedsThePropertyAndAProvider() {
        DataPermProvider provider = () -> DataPermType.DEPT;
        // A provider alone is not enough; the runner is immutable, so the next case starts again
        // without this bean.
        runner.withBean(DataPermProvider.class, () -> provider)
                .run(context -> assertThat(context).doesNotHaveBean(DataPermInterceptor.class));
        // The property alone, with no provider bean, also leaves the interceptor out.
        runner.withPropertyValues("bondtech.mybatis-plus.data-permission.enabled=true")
                .run(context -> assertThat(context).doesNotHaveBean(DataPermInterceptor.class));
    }

    @Test
    void keyGeneratorFollowsTheDatasourceUrl() {
        // With INPUT ids a key generator is chosen from the URL, and a PostgreSQL URL gives
        // PostgreKeyGenerator.
        ApplicationContextRunner input = runner.withPropertyValues("mybatis-plus.global-config.db-config.id-type=INPUT");
        input.withPropertyValues("spring.datasource.url=jdbc:postgresql://localhost:5432/app")
                .run(context -> assertThat(context.getBean(IKeyGenerator.class)).isInstanceOf(PostgreKeyGenerator.class));
        // An SQLite URL has no matching generator, so the context fails to start and the root
        // cause is an IllegalArgumentException.
        input.withPropertyValues("spring.datasource.url=jdbc:sqlite:app.db")
                .run(context -> assertThat(context).getFailure().hasRootCauseInstanceOf(IllegalArgumentException.class)
                        .rootCause().hasMessageContaining("找不到合适的 IKeyGenerator"));
    }
}
