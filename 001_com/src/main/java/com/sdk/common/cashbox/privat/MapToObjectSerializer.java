package com.sdk.common.cashbox.privat;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.sdk.common.cashbox.privat.responses.ServiceMessagePrivateResponse;

import java.lang.reflect.Type;

/**
 * Writes the key-value pairs of a service message as the params object itself.
 */
public class MapToObjectSerializer implements JsonSerializer<ServiceMessagePrivateResponse.ServiceMessageResponseParams> {
    @Override
    public JsonElement serialize(ServiceMessagePrivateResponse.ServiceMessageResponseParams src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src.getParams());
    }
}
