/*
 * Fills audit columns whenever MyBatis-Plus inserts or updates a row: create and update times,
 * creator and updater ids and names, and the deleted flag. Both hooks first unwrap the entity from
 * a parameter map and read the current user once from the DataPermProvider. They then fill a
 * BaseDO, a BaseEntity, or both sets of fields if the object is both. Most fields are written only
 * while still null, so values the caller set are kept.
 */
package io.prisanor.mybatisplus.config;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

import io.prisanor.mybatisplus.datasource.core.BaseDO;
import io.prisanor.mybatisplus.domain.BaseEntity;
import io.prisanor.mybatisplus.permission.core.DataPermProvider;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.ibatis.reflection.MetaObject;

public class DefaultDBFieldHandler implements MetaObjectHandler {

    /**
     * May be null; the user helpers then return null and every user field stays null.
     */
    private final DataPermProvider provider;

    public DefaultDBFieldHandler(DataPermProvider provider) {
        this.provider = provider;
    }

    @Override
    public void insertFill(MetaObject metaObject) {
        if (Objects.isNull(metaObject)) {
            return;
        }
        // Update calls can pass a parameter map rather than the entity, so the entity is taken out
        // of it before the type checks below.
        Object originalObject = resolveEntity(metaObject.getOriginalObject());
        String userId = currentUserId();
        String userName = currentUserName();
        if (originalObject instanceof BaseDO baseDO) {
            // Reset on every insert, unlike the BaseEntity flag, which is set only when null.
            baseDO.setDeleted(false);
            // One instant is shared so a freshly filled createTime and updateTime are equal.
            Date current = new Date();
            if (Objects.isNull(baseDO.getCreateTime())) {
                baseDO.setCreateTime(current);
            }
            if (Objects.isNull(baseDO.getUpdateTime())) {
                baseDO.setUpdateTime(current);
            }
            if (Objects.isNull(baseDO.getCreator())) {
                baseDO.setCreator(userId);
            }
            if (Objects.isNull(baseDO.getUpdater())) {
                baseDO.setUpdater(userId);
            }
        }
        // Not an else branch: an object that is both types gets both sets of fields.
        if (originalObject instanceof BaseEntity baseEntity) {
            fillBaseEntityOnInsert(baseEntity, userId, userName);
        }
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        if (Objects.isNull(metaObject)) {
            return;
        }
        Object originalObject = resolveEntity(metaObject.getOriginalObject());
        String userId = currentUserId();
        String userName = currentUserName();
        if (originalObject instanceof BaseDO baseDO) {
            Date current = new Date();
            // Always overwritten on update, while an updater the caller already set is kept.
            baseDO.setUpdateTime(current);
            if (Objects.isNull(baseDO.getUpdater())) {
                baseDO.setUpdater(userId);
            }
        }
        if (originalObject instanceof BaseEntity baseEntity) {
            // BaseEntity times use LocalDateTime, whereas BaseDO uses Date.
            baseEntity.setUpdateTime(LocalDateTime.now());
            if (Objects.isNull(baseEntity.getUpdateUserId())) {
                // A user id that is not numeric leaves this null, while the user name below is
                // still filled.
                baseEntity.setUpdateUserId(parseLong(userId));
            }
            if (Objects.isNull(baseEntity.getUpdateUser())) {
                baseEntity.setUpdateUser(userName);
            }
        }
    }

    private void fillBaseEntityOnInsert(BaseEntity baseEntity, String userId, String userName) {
        LocalDateTime current = LocalDateTime.now();
        if (Objects.isNull(baseEntity.getDeleted())) {
            baseEntity.setDeleted(0);
        }
        if (Objects.isNull(baseEntity.getCreateTime())) {
            baseEntity.setCreateTime(current);
        }
        if (Objects.isNull(baseEntity.getUpdateTime())) {
            baseEntity.setUpdateTime(current);
        }
        // Parsed once and reused for both the create and the update user id.
        Long numericUserId = parseLong(userId);
        if (Objects.isNull(baseEntity.getCreateUserId())) {
            baseEntity.setCreateUserId(numericUserId);
        }
        if (Objects.isNull(baseEntity.getUpdateUserId())) {
            baseEntity.setUpdateUserId(numericUserId);
        }
        if (Objects.isNull(baseEntity.getCreateUser())) {
            baseEntity.setCreateUser(userName);
        }
        if (Objects.isNull(baseEntity.getUpdateUser())) {
            baseEntity.setUpdateUser(userName);
        }
    }

    private String currentUserId() {
        return provider == null ? null : provider.userId();
    }

    private String currentUserName() {
        return provider == null ? null : provider.userName();
    }

    /**
     * Turns the provider's string id into a Long, giving null on failure instead of throwing:
     * "123" gives 123, while null, "", "abc" or a value past Long range all give null.
     */
    private Long parseLong(String userId) {
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(userId);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private Object resolveEntity(Object originalObject) {
        if (originalObject instanceof Map<?, ?> map) {
            // The "et" key is tried first, then "entity"; if neither holds a value the map itself
            // is returned, which matches neither entity type, so nothing is filled.
            Object entity = map.get("et");
            if (entity == null) {
                entity = map.get("entity");
            }
            return entity == null ? originalObject : entity;
        }
        return originalObject;
    }
}
