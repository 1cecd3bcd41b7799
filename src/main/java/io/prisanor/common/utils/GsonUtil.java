/*
 * Static JSON helpers over one shared Gson instance: one serializes any object, the other parses a
 * JSON array into a list of KVPairs.
 */
package io.prisanor.common.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.prisanor.common.domain.KVPairs;

import java.util.List;

/**
 * Gson 工具
 */
public final class GsonUtil {

    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * JSON 数组 → KVPairs 列表，null 返回 null
     */
    public static List<KVPairs> fromJsonList(String json) {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds KVPairs
        // objects instead of generic maps.
        return GSON.fromJson(json, new TypeToken<List<KVPairs>>() {
        }.getType());
    }
}
