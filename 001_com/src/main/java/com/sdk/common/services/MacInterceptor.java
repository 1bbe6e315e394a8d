/*
 * Adds a MAC to outgoing JSON messages and verifies the MAC on incoming ones, as an OkHttp
 * interceptor. intercept rewrites the request body through setRequestMac and setMac, sends it,
 * then reads a copy of the response through checkResponseMac, getBodies and checkMac. Each message
 * map is serialized from a sorted TreeMap with its MAC set to zeros, so both sides hash the same
 * text. The static mapNeedCheckMac is shared by all instances. Each verified response records
 * CMD_ID to CMD pairs, and later requests use them to decide whether to skip the MAC.
 */
package com.sdk.common.services;

import android.util.Log;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.Translator;
import com.sdk.common.services.exception.IncorrectMacException;
import com.sdk.common.utils.MACUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public final class MacInterceptor implements Interceptor {
    private static final String TAG = MacInterceptor.class.getSimpleName();
    private static final List<String> excludedCommandsToVerifyMac = new ArrayList<>();
    private static final List<String> retrospectiveCommands = new ArrayList<>();
    private static final List<String> excludedMessagesToSetMac = new ArrayList<>();
    /**
     * Sorted TreeMap keys give a fixed key order. With HTML escaping off, characters such as < or
     * = are written as they are, so the MAC input matches the raw JSON text.
     */
    private static final Gson gsonInstance = new GsonBuilder()
            .registerTypeAdapter(new TypeToken<TreeMap<String, Object>>(){}.getType(), new TreeMapTypeAdapter())
            .excludeFieldsWithoutExposeAnnotation()
            .disableHtmlEscaping()
            .create();
    /**
     * Filled from the last verified response and read by needSetMac on the next request. It is
     * cleared at the start of each response check.
     */
    private static final Map<String, String> mapNeedCheckMac = new TreeMap<>();

    private static final String ZERO_MAC = "0000000000000000";

    static {
        excludedCommandsToVerifyMac.add("EXEC_FLOW");
        excludedCommandsToVerifyMac.add("END_TRX");
        excludedCommandsToVerifyMac.add("REINIT");

        retrospectiveCommands.add("LOAD_KEYS");
        retrospectiveCommands.add("SEND_CERT");
        retrospectiveCommands.add("LOAD_KLK");

        excludedMessagesToSetMac.add("SEND_CERT");
        excludedMessagesToSetMac.add("LOAD_KLK");
    }

    /**
     * Only bodies that parse as a JSON array of objects are rewritten. A non-array body, a null
     * body or an empty array returns the request unchanged.
     */
    private Request setRequestMac(Request req) throws IOException, CryptoDeviceException {
        if(req.body() != null) {
            Buffer buffer = new Buffer();
            // This consumes the body into a local buffer. The request is rebuilt below with a
            // fresh RequestBody holding the re-serialized JSON.
            req.body().writeTo(buffer);

            String messageJson = buffer.readUtf8();

            List<TreeMap<String, Object>> mapList;
            try {
                mapList = gsonInstance.fromJson(messageJson, new TypeToken<List<TreeMap<String, Object>>>(){}.getType());
            } catch (JsonSyntaxException e) {
                return req;
            }

            if (mapList != null && !mapList.isEmpty()) {
                for (TreeMap<String, Object> item : mapList) {
                    setMac(item);
                }

                try {
                    messageJson = gsonInstance.toJson(mapList);
                } catch (JsonIOException e) {
                    Logger.instance().w(TAG, "Failed to call toJson function in setRequestMac");
                    return req;
                }

                RequestBody newRqBody = RequestBody.create(req.body().contentType(), messageJson);

                return req.newBuilder().post(newRqBody).build();
            }
        }

        return req;
    }

    /**
     * This mutates the map in place, and setRequestMac then serializes the whole list again.
     */
    private void setMac(TreeMap<String, Object> messageMap) {

        if (needSetMac(messageMap)) {
            // The zero MAC must be present before serializing so the hashed text includes a MAC
            // field, matching what checkMac rebuilds on the other side.
            messageMap.put("MAC", ZERO_MAC);

            String messageWithZeroMac;
            try {
                messageWithZeroMac = gsonInstance.toJson(messageMap);
                messageMap.put("MAC", MACUtils.calculateMAC(messageWithZeroMac));
            } catch (CryptoDeviceException e) {
                Logger.instance().w(TAG, "Failed to calculate MAC. Set zeromac" + Log.getStackTraceString(e));
                // On crypto failure the message still goes out, with a zero MAC and the device
                // error code in ERR_CODE. On a JSON failure the MAC is left as zeros with no
                // ERR_CODE.
                messageMap.put("MAC", ZERO_MAC);
                messageMap.put("ERR_CODE", e.getErrorCode().code());
            } catch (JsonIOException e) {
                Logger.instance().w(TAG, "Failed to call toJson function in setMac");
            }
        }
    }

    /**
     * GET responses are never checked. For others, requesting Long.MAX_VALUE buffers the full
     * body, and cloning leaves the original source unread for the caller.
     */
    private void checkResponseMac(Response response) throws IOException, CryptoDeviceException {
        Buffer buffer = new Buffer();
        if (!response.request().method().equals("GET")) {
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                BufferedSource source = responseBody.source();
                source.request(Long.MAX_VALUE);
                buffer = source.buffer().clone();
            }
        }

        if (buffer.size() > 0) {
            String responseJson = buffer.readUtf8();
            if (!checkMac(responseJson)) {
                throw new IncorrectMacException(ErrorCode.CommonErrors.ERROR_PROCESSING, Translator.getInstance().get("INCORRECT_MAC"));
            }
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;
        try {
            Request originalRequest = chain.request();
            Request requestWithMac = setRequestMac(originalRequest);
            response = chain.proceed(requestWithMac);
            checkResponseMac(response);
        } catch (IncorrectMacException ex) {
            if (response != null) {
                response.close();
            }
            throw ex;
        } catch (CryptoDeviceException ex) {
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
            if (response != null) {
                response.close();
            }
            throw new IncorrectMacException(ErrorCode.CommonErrors.ERROR_PROCESSING, Translator.getInstance().get("INCORRECT_MAC"));
        } catch (IOException ex) {
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
            throw ex;
        }

        return response;
    }

    /**
     * If the body cannot be parsed or has no "body" field, the response passes. The map is cleared
     * first, and checking stops at the first bad item, so only items checked before it are
     * recorded.
     */
    private boolean checkMac(String responseJson) throws JsonIOException, CryptoDeviceException {
        List<TreeMap<String, Object>> bodyList;

        bodyList = getBodies(responseJson);

        if (bodyList == null) {
            return true;
        }

        clearNeedCheckMac();

        for (int i = 0; i < bodyList.size(); i++) {
            if (bodyList.get(i) != null) {
                if (!checkMac(bodyList.get(i))) {
                    return false;
                } else {
                    saveNeedCheckMac(bodyList.get(i));
                }
            }
        }

        return true;
    }

    private void clearNeedCheckMac() {
        mapNeedCheckMac.clear();
    }

    /**
     * CMD_ID is read from the nested DETAILS object, while needSetMac reads it from the top level
     * of a later request. For example, a response {CMD:"SEND_CERT", DETAILS:{CMD_ID:"7"}} stores
     * "7" to "SEND_CERT".
     */
    private void saveNeedCheckMac(TreeMap<String, Object> body) {
        String cmdId;
        String cmd = (String)body.get("CMD");
        JsonObject details = (JsonObject) body.get("DETAILS");
        String str = null;

        if (details != null && details.get("CMD_ID") != null) {
            str = details.get("CMD_ID").getAsString();
        }

        cmdId = str;
        if (cmdId != null && cmd != null) {
            mapNeedCheckMac.put(cmdId, cmd);
        }
    }

    /**
     * A body without a String CMD, or with an excluded command, passes. A checked command with a
     * missing or non-string MAC fails.
     */
    private boolean checkMac(TreeMap<String, Object> body) throws CryptoDeviceException {
        String requestMac;

        Object cmd = body.get("CMD");
        if (cmd instanceof String) {
            if (needCheckResponseMac((String) cmd)) {
                Object mac = body.get("MAC");
                if (mac instanceof String) {
                    requestMac = (String) mac;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }

        // This overwrites the received MAC in the map so the re-serialized text matches what the
        // sender hashed.
        body.put("MAC", ZERO_MAC);

        try {
            // LOAD_KEYS, SEND_CERT and LOAD_KLK are not verified here. Their zeroed JSON and
            // received MAC are stored for a later check, and the item counts as passing.
            if (isRetrospectiveCommand((String) cmd)) {
                RetrospectiveCommandsStorage.addCommand((String) cmd, new CommandMac(gsonInstance.toJson(body), requestMac));
                return true;
            } else {
                return requestMac.equals(MACUtils.calculateMAC(gsonInstance.toJson(body)));
            }
        } catch (JsonIOException e) {
            Logger.instance().w(TAG, "Failed to call toJson function in checkMac");
        }

        return false;
    }

    private boolean isRetrospectiveCommand(String command) {
        for (int i = 0; i < retrospectiveCommands.size(); i++) {
            if (retrospectiveCommands.get(i).equals(command)) {
                return true;
            }
        }
        return false;
    }

    private boolean needCheckResponseMac(String command) {
        for (int i = 0; i < excludedCommandsToVerifyMac.size(); i++) {
            if (excludedCommandsToVerifyMac.get(i).equals(command)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A request item without CMD_ID always gets a MAC. With one, it is skipped only when the
     * response that carried that CMD_ID was SEND_CERT or LOAD_KLK.
     */
    private boolean needSetMac(TreeMap<String, Object> body) {
        String initialCmd;
        Object cmdId = body.get("CMD_ID");
        if (cmdId == null) {
            return true;
        }

        initialCmd = mapNeedCheckMac.get((String) cmdId);
        for (int i = 0; i < excludedMessagesToSetMac.size(); i++) {
            if (excludedMessagesToSetMac.get(i).equals(initialCmd)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The response is expected to be an object with a "body" field. A JSON array becomes a list of
     * maps, and any other non-null value becomes a one-item list. The code treats nested values as
     * Gson JsonElement objects, so toString yields their JSON text.
     */
    private List<TreeMap<String, Object>> getBodies(String messageBody) {
        TreeMap<String, Object> mapBody;
        try {
            mapBody = gsonInstance.fromJson(messageBody, new TypeToken<TreeMap<String, Object>>() {}.getType());
        }catch (JsonSyntaxException e){
            Logger.instance().e(TAG, "Failed to parse json response from string while setting MAC");
            return null;
        }
        if (mapBody == null || mapBody.isEmpty()) {
            return null;
        }
        Object body = mapBody.get("body");
        List<TreeMap<String, Object>> result;

        try {
            if (body instanceof JsonArray) {
                result = gsonInstance.fromJson(body.toString(), new TypeToken<List<TreeMap<String, Object>>>() {}.getType());
            } else if (body != null) {
                result = new ArrayList<>();
                mapBody = gsonInstance.fromJson(body.toString(), new TypeToken<TreeMap<String, Object>>() {}.getType());
                result.add(mapBody);
            } else {
                Logger.instance().e(TAG, "Failed to parse body");
                return null;
            }
        } catch (ClassCastException e) {
            String err_msg = "Failed to cast response body to TreeMap or to List<TreeMap>, get class type=";
            if(body != null) {
                err_msg += body.getClass();
            } else {
                err_msg += "null";
            }
            Logger.instance().e(TAG, err_msg);
            return null;
        }

        return result;
    }
}
