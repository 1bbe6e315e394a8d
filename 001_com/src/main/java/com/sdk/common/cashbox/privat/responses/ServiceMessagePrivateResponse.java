/*
 * Response to a service message whose params are an open string map instead of fixed fields, and
 * the key constants name the entries that callers look up in that map. Params objects are made
 * through newBuilder, which creates one params instance and an inner builder bound to it.
 */
package com.sdk.common.cashbox.privat.responses;

import com.sdk.common.cashbox.privat.PrivateParams;

import java.util.Map;

/**
 * Ответ на служебное сообщение; параметры ответа хранятся в виде пар ключ-значение.
 */
public class ServiceMessagePrivateResponse extends SystemPrivateResponse<ServiceMessagePrivateResponse.ServiceMessageResponseParams> {

    public ServiceMessagePrivateResponse() {
        super();
    }

    public ServiceMessagePrivateResponse(PrivateResponse object){
        super(object);
    }

    /**
     * These are keys into getParams(), which returns null until a map is set, so check the map for
     * null before looking any of them up.
     */
    public static final String MSG_TYPE_KEY="msgType";
    public static final String LAST_RESULT_KEY="LastResult";
    public static final String LAST_STAT_MSG_CODE_KEY="LastStatMsgCode";
    public static final String LAST_STAT_MSG_DESCRIPTION_KEY="LastStatMsgDescription";
    public static final String RESULT_KEY="result";
    public static final String VENDOR_KEY="vendor";
    public static final String MODEL_KEY="model";

    public static class ServiceMessageResponseParams extends PrivateParams{

        /**
         * The map is stored by reference and not copied, so later changes to the caller's map show
         * through here.
         */
        private Map<String, String> params = null;

        public Map<String, String> getParams() {
            return params;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        public static ServiceMessageResponseParamsBuilder newBuilder(){
            return new ServiceMessageResponseParams().new ServiceMessageResponseParamsBuilder();
        }

        public class ServiceMessageResponseParamsBuilder{

            public ServiceMessageResponseParamsBuilder setParams(Map<String, String> params) {
                ServiceMessageResponseParams.this.params = params;
                return this;
            }

            /**
             * This returns the same instance the builder was created with, so calling build twice,
             * or calling setParams after build, works on that one shared object.
             */
            public ServiceMessageResponseParams build(){
                return ServiceMessageResponseParams.this;
            }
        }
    }



}
