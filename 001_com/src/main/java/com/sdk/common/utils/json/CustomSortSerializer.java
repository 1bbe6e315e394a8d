/*
 * Writes a Gson-parsed map as a JSON object with keys in natural sorted order, so {"b":1,"a":2}
 * becomes {"a":2,"b":1}. Values go through the context, so their own registered serializers apply.
 */
package com.sdk.common.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.TreeSet;

public class CustomSortSerializer implements JsonSerializer<LinkedTreeMap> {

    public JsonElement serialize(LinkedTreeMap fields, Type type, JsonSerializationContext ctx) {

        JsonObject main = new JsonObject();

        // Keys must be mutually comparable Strings, because the TreeSet sorts them and the cast
        // below requires String.
        TreeSet keys = new TreeSet(fields.keySet());

        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            Object key = iter.next();

            // for each key
            main.add((String) key, ctx.serialize(fields.get(key)));
        }
        return main;
    }
}
