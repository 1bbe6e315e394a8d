package com.sdk.common.services;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads a JSON object into a key-sorted map: string values become String, every other value
 * (objects, arrays, numbers, booleans) stays the JsonElement it was read as, so it is written back
 * unchanged.
 */
public class TreeMapTypeAdapter implements JsonDeserializer<TreeMap<String, Object>> {
    @Override
    public TreeMap<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : value);
        }
        return map;
    }
}
