/*
 * Gson wrappers that return null, or an empty list, instead of throwing on null or malformed JSON.
 */
package com.elmemex.base.util;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GsonUtils {

    private static final Gson GSON = new Gson();

    public static <T> T parseObject(String json, Class<T> cls) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, cls);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> List<T> parseArray(String json, Class<T[]> cls) {
        T[] array = parseObject(json, cls);
        if (array == null) {
            return new ArrayList<>();
        }
        // Copies into an ArrayList, so callers get a list they can grow or shrink. A failed parse
        // gives an empty list.
        return new ArrayList<>(Arrays.asList(array));
    }

    public static String parseToJsonString(Object obj) {
        return GSON.toJson(obj);
    }
}
