/*
 * Request envelope: a root element REQ holding the HEAD and BODY inherited from Wrapper plus a
 * TAIL of its own. fromData turns raw bytes into a wrapper whose field type comes from the global
 * Wrapper.getFieldClass() setting, and keeps the raw text so that xmlBody can cut the original
 * BODY out of it. getResponseWrapper builds the matching ResponseWrapper from a response object,
 * using the same field type T.
 */
package com.torrovik.asap.protocol;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@JacksonXmlRootElement(localName="REQ")
public class RequestWrapper<T extends IField> extends Wrapper<T> {

    @SuppressWarnings("unused")
    private static final String TAG = RequestWrapper.class.getCanonicalName();

    @JacksonXmlProperty(localName = "TAIL")
    private Tail tail;

    public RequestWrapper() {
    }

    public RequestWrapper(Head head, Body<T> body, Tail tail) {
        this.head = head;
        this.body = body;
        this.tail = tail;
    }

    public Tail getTail() {
        return this.tail;
    }

    /**
     * Wraps every Exception, not only JsonProcessingException as the base class does, into
     * FieldFormatException.
     */
    @Override
    public String toXmlString() throws FieldFormatException {
        try {
            String ret = getXmlMapperSerialization().writeValueAsString(this);
            return ret;
        } catch (Exception e) {
            throw new FieldFormatException("Cannot generate XML request");
        }
    }

    @SuppressWarnings("rawtypes")
    public static <T extends IField> RequestWrapper<T> fromData(byte[] data) throws FieldFormatException {
        if (data == null) {
            throw new FieldFormatException("Empty request (null)");
        }

        try {
            // The bytes are decoded with the platform default charset, unlike
            // ResponseWrapper.fromResult, which uses UTF-8 explicitly.
            String dataXML = new String(data);

            RequestWrapper<?> requestWrapper = null;
            if (Body.Field.class.equals(Wrapper.getFieldClass())) {
                requestWrapper = getXmlMapperDeserialization().readValue(dataXML, new TypeReference<RequestWrapper<Body.Field>>() {});
            } else if (Body.Field_V2.class.equals(Wrapper.getFieldClass())) {
                requestWrapper = getXmlMapperDeserialization().readValue(dataXML, new TypeReference<RequestWrapper<Body.Field_V2>>() {});
            }
            if (requestWrapper == null) {
                throw new FieldFormatException("requestWrapper is (null)");
            }
            // The raw text is kept so that xmlBody returns the BODY exactly as it was received,
            // not a re-serialized copy.
            requestWrapper.dataXML = dataXML;
            return (RequestWrapper<T>)requestWrapper;
        } catch (IOException e) {
            e.printStackTrace();
            throw new FieldFormatException("Cannot parse XML response");
        }

    }

    @SuppressWarnings("unchecked")
    public ResponseWrapper<T> getResponseWrapper(Head head, Object response, ResponseTail tail) {
        List<T> fields = null;

        if (response != null) {
            try {
                fields = (List<T>) new FieldsSerializer().serialize(response);
            } catch (ASAPException ex) {
            }
        } else {
            fields = new ArrayList<>();
        }

        Body<T> body = new Body<>(fields);
        ResponseWrapper<T> responseWrapper = new ResponseWrapper<>(head, body, tail);
        return responseWrapper;
    }
}
