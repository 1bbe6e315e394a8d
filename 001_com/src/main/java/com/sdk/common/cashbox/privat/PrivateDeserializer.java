/*
 * Picks the concrete PrivateRequest subclass for a JSON request from its "method" string and reads
 * the whole object as that class. The lookup table is built once in a static block and only read
 * afterwards. "ServiceMessage" is the one method split in two. It keeps its own class only when
 * params.msgType is one of the two MsgType values, and otherwise it is looked up as
 * "SYSTEM_ServiceMessage". An unknown method yields null rather than an exception, which the
 * caller must check for.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.logic.ReadCardBankPrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.CheckConnectionPrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.GetTerminalInfoPrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.PingDevicePrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.PrintHTMLPrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.ServiceGenericPrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.SystemServiceMessagePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.info.ServiceMessagePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.info.VerifyCopyPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.GetBalancePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.WithdrawalPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.PurchasePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServiceInstantPbIPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServicePbIActPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServicePbPPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServicePbPperiodPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.RefundPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServicePartlyRefPbIPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServicePartlyRefPbPPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServicePartlyRefPbPperiodPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbIActPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbIPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbPPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbPperiodPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.verify.AuditPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.verify.VerifyPrivateRequest;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class PrivateDeserializer implements JsonDeserializer<PrivateRequest> {
    /**
     * Keys must match the method string exactly, case included. Several keys share a class, and
     * the SYSTEM_ key is reached only through the prefixing in deserialize, never directly from
     * input.
     */
    private static Map<String, Class> map = new TreeMap<>();
    static {
        map.put("CheckConnection", CheckConnectionPrivateRequest.class);
        map.put("GetBalance", GetBalancePrivateRequest.class);
        map.put("GetTerminalInfo", GetTerminalInfoPrivateRequest.class);
        map.put("PingDevice", PingDevicePrivateRequest.class);
        map.put("Purchase", PurchasePrivateRequest.class);
        map.put("Refund", RefundPrivateRequest.class);
        map.put("ServiceGeneric", ServiceGenericPrivateRequest.class);
        map.put("SYSTEM_ServiceMessage", SystemServiceMessagePrivateRequest.class);
        map.put("ServiceMessage", ServiceMessagePrivateRequest.class);
        map.put("Verify", VerifyPrivateRequest.class);
        map.put("Withdrawal", WithdrawalPrivateRequest.class);
        // Withdrawal and WithdrawalPartly both map to WithdrawalPrivateRequest, so any difference
        // between them has to come from the fields read into that class.
        map.put("WithdrawalPartly", WithdrawalPrivateRequest.class);
        map.put("PrintHTML", PrintHTMLPrivateRequest.class);
        map.put("VerifyCopy", VerifyCopyPrivateRequest.class);
        map.put("ReadCardBank", ReadCardBankPrivateRequest.class);
        map.put("ReadCardDiscount", ReadCardBankPrivateRequest.class);
        // For these entries the method string expected in the JSON is the full class name, suffix
        // included.
        map.put("ServicePbPPrivateRequest", ServicePbPPrivateRequest.class);
        map.put("ServicePbPperiodPrivateRequest", ServicePbPperiodPrivateRequest.class);
        map.put("ServicePbIActPrivateRequest", ServicePbIActPrivateRequest.class);
        map.put("ServiceInstantPbIPrivateRequest", ServiceInstantPbIPrivateRequest.class);
        map.put("ServiceRefPbIActPrivateRequest", ServiceRefPbIActPrivateRequest.class);
        map.put("ServicePartlyRefPbPPrivateRequest", ServicePartlyRefPbPPrivateRequest.class);
        map.put("ServicePartlyRefPbPperiodPrivateRequest", ServicePartlyRefPbPperiodPrivateRequest.class);
        map.put("ServicePartlyRefPbIPrivateRequest", ServicePartlyRefPbIPrivateRequest.class);
        map.put("ServiceRefPbPPrivateRequest", ServiceRefPbPPrivateRequest.class);
        map.put("ServiceRefPbPperiodPrivateRequest", ServiceRefPbPperiodPrivateRequest.class);
        map.put("ServiceRefPbIPrivateRequest", ServiceRefPbIPrivateRequest.class);
        map.put("Audit", AuditPrivateRequest.class);
    }

    @Override
    public PrivateRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A missing method field makes get return null, so this line throws NullPointerException
        // rather than reaching the null return below. A non-object element throws
        // IllegalStateException from getAsJsonObject.
        String type = json.getAsJsonObject().get("method").getAsString();
        // Example: a method "ServiceMessage" with msgType "getMaskList" stays "ServiceMessage" and
        // maps to ServiceMessagePrivateRequest. With msgType "foo" it becomes
        // "SYSTEM_ServiceMessage" and maps to SystemServiceMessagePrivateRequest.
        if (type != null && type.equals("ServiceMessage")) {
            if (isSystem(json))
                type = "SYSTEM_" + type;
        }
        Class requestClass = map.get(type);
        if (requestClass == null) {
            // Returning null makes Gson's fromJson in the caller return null too.
            return null;
        }
        try {
            // A fresh Gson with this deserializer registered makes nested PrivateRequest fields
            // dispatch on their own method strings. Unlike the caller's builder, it does not
            // exclude fields without @Expose, so every non-transient field of the concrete class
            // is read.
            Gson gson = new GsonBuilder().registerTypeAdapter(PrivateRequest.class, new PrivateDeserializer()).create();
            return (PrivateRequest) gson.fromJson(json, requestClass);
        } catch (Exception e) {
            // Wraps any failure to read the concrete class and names the method it was
            // dispatching, which may carry the SYSTEM_ prefix.
            throw new JsonParseException("Cannot parse request for method " + type, e);
        }
    }

    private boolean isSystem(JsonElement json) {
        // Needs params to be an object with a string msgType. A missing params or msgType throws
        // NullPointerException from the chained get calls.
        String params = json.getAsJsonObject().get("params").getAsJsonObject().get("msgType").getAsString();
        return !params.equals(MsgType.GET_MERCHANT_LIST.getValue()) && !params.equals(MsgType.GET_MASK_LIST.getValue());
    }
}
