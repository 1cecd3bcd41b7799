/*
 * On context refresh, registers with DataPermFieldIndex every MyBatis-Plus table entity whose
 * configuration belongs to one of this context's SqlSessionFactory beans, so permission column
 * lookups are ready before the first query. TableInfoHelper returns tables from every
 * configuration it has parsed, so the set of this context's configurations limits registration to
 * tables mapped here. The tests then read columns such as dept_id for article straight after
 * startup.
 */
package io.prisanor.mybatisplus.permission.config;

import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;

import io.prisanor.mybatisplus.permission.core.DataPermFieldIndex;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * 容器启动完成后，把本应用 MyBatis-Plus 映射的实体登记到 DataPermFieldIndex，首次查询前即可用
 */
@RequiredArgsConstructor
public class DataPermFieldIndexRegistrar implements ApplicationListener<ContextRefreshedEvent> {

    private final ApplicationContext applicationContext;
    private final ConfigurableListableBeanFactory beanFactory;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // 子容器的刷新事件也会传到这里，只处理本容器
        if (event.getApplicationContext() != applicationContext) {
            return;
        }
        // The provider streams every SqlSessionFactory bean; with none, the set is empty and no
        // entity is registered.
        Set<Configuration> configurations = beanFactory.getBeanProvider(SqlSessionFactory.class).stream()
                .map(SqlSessionFactory::getConfiguration)
                .collect(Collectors.toSet());
        // Each matching table's entity class is passed to DataPermFieldIndex.add.
        TableInfoHelper.getTableInfos().stream()
                .filter(tableInfo -> configurations.contains(tableInfo.getConfiguration()))
                .forEach(tableInfo -> DataPermFieldIndex.add(tableInfo.getEntityType()));
    }
}
