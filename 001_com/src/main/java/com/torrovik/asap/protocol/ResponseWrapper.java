/*
 * Response envelope: a root element RSP holding the inherited HEAD and BODY plus a ResponseTail.
 * fromResult parses UTF-8 bytes the same way RequestWrapper.fromData does, choosing Field or
 * Field_V2 from the global API version and keeping the raw XML. getBytes and getString give the
 * serialized form as raw bytes or as hex text. isWaitResponse reads one body field to report a
 * waiting state.
 */
package com.torrovik.asap.protocol;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;
import com.torrovik.asap.utils.HexUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@JacksonXmlRootElement(localName="RSP")
public class ResponseWrapper<T extends IField> extends Wrapper<T> {

    @JacksonXmlProperty(localName = "TAIL")
    private ResponseTail tail;

    public ResponseWrapper() {
    }

    public ResponseWrapper(Head head, Body<T> body, ResponseTail tail) {
        this.head = head;
        this.body = body;
        this.tail = tail;
    }

    @SuppressWarnings("rawtypes")
    public static <T extends IField> ResponseWrapper<T> fromResult(byte[] result) throws FieldFormatException {
        if (result == null) {
            throw new FieldFormatException("Empty response (null)");
        }

        try {
            // Decoding is explicitly UTF-8 here, so multi-byte text survives whatever the platform
            // default charset is.
            String dataXML = new String(result, StandardCharsets.UTF_8);

            ResponseWrapper<?> responseWrapper = null;
            if (Body.Field.class.equals(Wrapper.getFieldClass())) {
                responseWrapper = getXmlMapperDeserialization().readValue(dataXML, new TypeReference<ResponseWrapper<Body.Field>>(){});
            } else if (Body.Field_V2.class.equals(Wrapper.getFieldClass())) {
                responseWrapper = getXmlMapperDeserialization().readValue(dataXML, new TypeReference<ResponseWrapper<Body.Field_V2>>(){});
            }
            if (responseWrapper == null) {
                throw new FieldFormatException("ResponseWrapper is (null)");
            }
            responseWrapper.dataXML = dataXML;
            // Unchecked cast: the wrapper actually holds whichever field class getFieldClass()
            // selected, whatever T the caller asked for.
            return (ResponseWrapper<T>)responseWrapper;
        } catch (IOException e) {
            throw new FieldFormatException("Cannot parse XML response", e);
        }
    }

    public ResponseTail getTail() {
        return this.tail;
    }

    /**
     * If serialization fails, the exception is swallowed and an empty array is returned. The
     * string is then encoded with the platform default charset.
     */
    public byte[] getBytes() {
        String response = "";
        try {
            response = toXmlString();
        } catch (ASAPException ignored) {
        }
        return response.getBytes();
    }

    /**
     * Hex text of getBytes(), so a failed serialization gives an empty string.
     */
    public String getString() {
        return HexUtils.bytesToHexString(getBytes());
    }

    /**
     * True only when the body has field code 25 and that field's data is exactly the string "21".
     * It assumes body is not null.
     */
    public boolean isWaitResponse() {
        return this.body.hasField(25) && String.valueOf(21).equals(this.body.getData(25));
    }
}
