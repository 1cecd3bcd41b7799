/*
 * Registers the MyBatis-Plus beans for this module: a fallback join strategy, the data-permission
 * pieces, one interceptor chain, a field-fill handler and, under one id-type setting, a
 * database-specific key generator. The data-permission interceptor, field-index registrar and
 * aspect are created only when bondtech.mybatis-plus.data-permission.enabled is "true". The
 * interceptor chain and the field-fill handler both look up optional beans through ObjectProvider.
 * Because of that lookup, they are still built when data permission is off or when no
 * DataPermProvider exists.
 */
package io.prisanor.mybatisplus;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.core.incrementer.IKeyGenerator;
import com.baomidou.mybatisplus.extension.incrementer.H2KeyGenerator;
import com.baomidou.mybatisplus.extension.incrementer.KingbaseKeyGenerator;
import com.baomidou.mybatisplus.extension.incrementer.OracleKeyGenerator;
import com.baomidou.mybatisplus.extension.incrementer.PostgreKeyGenerator;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.BlockAttackInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import io.prisanor.mybatisplus.config.DefaultDBFieldHandler;
import io.prisanor.mybatisplus.datasource.IdTypeEnvironmentPostProcessor;
import io.prisanor.mybatisplus.permission.aspect.IgnoreDataPermAspect;
import io.prisanor.mybatisplus.permission.config.DataPermFieldIndexRegistrar;
import io.prisanor.mybatisplus.permission.config.DataPermReactorContextConfiguration;
import io.prisanor.mybatisplus.permission.core.DataPermProvider;
import io.prisanor.mybatisplus.permission.core.JoinPermStrategy;
import io.prisanor.mybatisplus.permission.interceptor.DataPermInterceptor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.ConfigurableEnvironment;

@AutoConfiguration
public class PrisanorMybatisAutoConfiguration {

    /**
     * Fallback registered only when the application defines no JoinPermStrategy bean. The
     * anonymous class overrides nothing, so it behaves exactly as the interface's own default
     * methods do.
     */
    @Bean
    @ConditionalOnMissingBean
    public JoinPermStrategy joinPermStrategy() {
        return new JoinPermStrategy() {
        };
    }

    /**
     * Needs both a DataPermProvider and a JoinPermStrategy bean. The empty default strategy above
     * can satisfy the second, as it is registered first.
     */
    @Bean
    @ConditionalOnBean({DataPermProvider.class, JoinPermStrategy.class})
    @ConditionalOnProperty(prefix = "bondtech.mybatis-plus.data-permission", name = "enabled", havingValue = "true")
    public DataPermInterceptor dataPermInterceptor(DataPermProvider provider, JoinPermStrategy join) {
        return new DataPermInterceptor(provider, join);
    }

    /**
     * Unlike the interceptor above, this bean needs only the property to be on, not a
     * DataPermProvider bean. It is handed both the context and the bean factory.
     */
    @Bean
    @ConditionalOnProperty(prefix = "bondtech.mybatis-plus.data-permission", name = "enabled", havingValue = "true")
    public DataPermFieldIndexRegistrar dataPermFieldIndexRegistrar(ApplicationContext applicationContext, ConfigurableListableBeanFactory beanFactory) {
        return new DataPermFieldIndexRegistrar(applicationContext, beanFactory);
    }

    /**
     * The class condition is given by name, so this configuration is skipped rather than failing
     * when Reactor is not on the classpath. A user-defined bean of the same type replaces it.
     */
    @Bean
    @ConditionalOnClass(name = "reactor.core.scheduler.Schedulers")
    @ConditionalOnMissingBean
    public DataPermReactorContextConfiguration dataPermReactorContextConfiguration() {
        return new DataPermReactorContextConfiguration();
    }

    /**
     * Needs AspectJ on the classpath, the data-permission property set to "true", and no
     * user-defined aspect bean of this type.
     */
    @Bean
    @ConditionalOnClass(name = "org.aspectj.lang.ProceedingJoinPoint")
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "bondtech.mybatis-plus.data-permission", name = "enabled", havingValue = "true")
    public IgnoreDataPermAspect ignoreDataPermAspect() {
        return new IgnoreDataPermAspect();
    }

    /**
     * The chain is built on every start, whether or not data permission is enabled. Without a
     * DataPermInterceptor bean it holds only pagination and block-attack.
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor(ObjectProvider<DataPermInterceptor> dataPermInterceptorProvider) {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // 添加数据权限插件
        DataPermInterceptor dataPermInterceptor = dataPermInterceptorProvider.getIfAvailable();
        // getIfAvailable yields null when the interceptor bean was not created, for example when
        // the property is off or no provider exists. The null check keeps a null out of the chain.
        if (dataPermInterceptor != null) {
            // Added ahead of pagination, so it sits earlier in the chain's order of inner
            // interceptors.
            interceptor.addInnerInterceptor(dataPermInterceptor);
        }
        // 添加分页插件
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor());
        interceptor.addInnerInterceptor(new BlockAttackInnerInterceptor());
        return interceptor;
    }

    /**
     * The handler receives null when no DataPermProvider bean exists, so it must cope with a
     * missing provider.
     */
    @Bean
    public MetaObjectHandler defaultMetaObjectHandler(ObjectProvider<DataPermProvider> provider) {
        return new DefaultDBFieldHandler(provider.getIfAvailable());
    }

    /**
     * Created only when the global id-type is INPUT. The database type comes from
     * IdTypeEnvironmentPostProcessor, read from the environment.
     */
    @Bean
    @ConditionalOnProperty(prefix = "mybatis-plus.global-config.db-config", name = "id-type", havingValue = "INPUT")
    public IKeyGenerator keyGenerator(ConfigurableEnvironment environment) {
        DbType dbType = IdTypeEnvironmentPostProcessor.getDbType(environment);
        if (dbType != null) {
            // Only PostgreSQL, Oracle (both variants), H2 and Kingbase map to a generator. Any
            // other DbType leaves the switch without returning and reaches the throw below.
            switch (dbType) {
                case POSTGRE_SQL -> {
                    return new PostgreKeyGenerator();
                }
                case ORACLE, ORACLE_12C -> {
                    return new OracleKeyGenerator();
                }
                case H2 -> {
                    return new H2KeyGenerator();
                }
                case KINGBASE_ES -> {
                    return new KingbaseKeyGenerator();
                }
            }
        }
        // Reached when dbType is null or is not one of the cases above, which stops startup
        // because this bean cannot be created.
        throw new IllegalArgumentException(StrUtil.format("DbType{} 找不到合适的 IKeyGenerator 实现类", dbType));
    }

}
