/*
 * Base class for the XML request and response envelopes: it holds HEAD, BODY and the raw XML text
 * a message was parsed from. All instances share two lazily created XmlMappers. The serialization
 * mapper reads fields only, and the deserialization mapper ignores unknown elements. A
 * process-wide API version decides which field class parsing uses and how xmlBody extracts the
 * body, so setVersion should be called before messages are built or parsed. createMappers builds
 * both mappers up front and runs a dummy request and response through them.
 */
package com.torrovik.asap.protocol;

import com.torrovik.asap.exception.FieldFormatException;
import com.torrovik.asap.utils.XMLUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class Wrapper<T extends IField> {

    private static final String TAG = Wrapper.class.getCanonicalName();

    private static XmlMapper objectMapperSerialization = null;
    private static XmlMapper objectMapperDeserialization = null;

    /**
     * Global setting shared by every wrapper. Changing it affects all later parsing, getFieldClass
     * and xmlBody calls, and it defaults to the async V2 field format.
     */
    private static API version = API.VERSION_ASNC_FIELD_V2;

    @JacksonXmlProperty(localName = "HEAD")
    protected Head head;

    @JacksonXmlProperty(localName = "BODY")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    protected Body<T> body;

    /**
     * Raw XML set by fromData/fromResult or setDataXML; null for wrappers built in code.
     */
    protected String dataXML;

    public Head getHead() {
        return this.head;
    }

    public Body<T> getBody() {
        return this.body;
    }

    public String toXmlString() throws FieldFormatException {
        try {
            String ret = getXmlMapperSerialization().writeValueAsString(this);
            return ret;
        } catch (JsonProcessingException e) {
            throw new FieldFormatException("Cannot generate XML");
        }
    }

    /**
     * Under the V1 field APIs this returns the body freshly serialized. Otherwise it takes the raw
     * XML, or the serialized body if there is none, and returns the text between the first <BODY>
     * and the next </BODY>, matching case-insensitively. Example: "<RSP><Body><F/></Body></RSP>"
     * gives "<F/>". If either tag is missing the result is "". The body is serialized first, so a
     * serialization failure throws even when raw XML is present.
     */
    public String xmlBody() throws FieldFormatException {
        String dataBody = dataXML;
        String serializedBody;
        try {
            serializedBody = getXmlMapperSerialization().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            throw new FieldFormatException("Cannot generate XML body");
        }

        if (Wrapper.getVersion() == API.VERSION_SYNC_FIELD_V1 ||
                Wrapper.getVersion() == API.VERSION_ASNC_FIELD_V1) {
            return serializedBody;
        }

        if (dataBody == null) {
            dataBody = serializedBody;
        }

        // Indexes found in the uppercased copy are reused on the original string, which assumes
        // uppercasing keeps the length.
        int indexBegin = dataBody.toUpperCase(Locale.ROOT).indexOf("<BODY>");
        if (indexBegin == -1) {
            return "";
        }
        indexBegin += "<BODY>".length();
        int indexEnd = dataBody.toUpperCase(Locale.ROOT).indexOf("</BODY>", indexBegin);
        if (indexEnd == -1) {
            return "";
        }
        return dataBody.substring(indexBegin, indexEnd);
    }

    /**
     * Created on first use. Only fields are visible, and getters, setters and creators are
     * ignored, so the XML comes from the annotated fields themselves.
     */
    protected static XmlMapper getXmlMapperSerialization() {
        if (objectMapperSerialization == null) {
            objectMapperSerialization = XMLUtils.createMapper();
            objectMapperSerialization.setVisibility(objectMapperSerialization
                    .getSerializationConfig().getDefaultVisibilityChecker()
                    .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                    .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                    .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                    .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
        }
        return objectMapperSerialization;
    }

    protected static XmlMapper getXmlMapperDeserialization() {
        if (objectMapperDeserialization == null) {
            objectMapperDeserialization = XMLUtils.createMapper();
            // Unknown elements in incoming XML are skipped instead of failing the parse.
            objectMapperDeserialization.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return objectMapperDeserialization;
    }

    /**
     * Builds both mappers, then serializes and parses a one-field request and response so that the
     * first real message does not pay the setup cost.
     */
    public static void createMappers() {
        Wrapper.getXmlMapperSerialization();
        Wrapper.getXmlMapperDeserialization();
        // Round-trip a dummy request and response to warm up the mappers
        try {
            List<Body.Field_V2> fields = new ArrayList<Body.Field_V2>();
            // A single field with code 0 and empty values; Field_V2 is used regardless of the
            // current API version.
            fields.add(new Body.Field_V2(0, Format.STR, "", "", ""));

            String initReq = new RequestWrapper<>(new Head("", "", ExchangeState.INIT, ""),
                                                  new Body(fields),
                                                  new Tail("")).toXmlString();
            String initRes = new ResponseWrapper<>(new Head("", "", ExchangeState.INIT, ""),
                                                   new Body(fields),
                                                   new ResponseTail("", 0, "")).toXmlString();
            RequestWrapper.fromData(initReq.getBytes(StandardCharsets.UTF_8));
            ResponseWrapper.fromResult(initRes.getBytes(StandardCharsets.UTF_8));
        } catch (FieldFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The two V1 APIs, sync and async, map to Body.Field; every other API value maps to
     * Body.Field_V2.
     */
    public static Class<? extends IField> getFieldClass() {
        if (version == API.VERSION_SYNC_FIELD_V1 || version == API.VERSION_ASNC_FIELD_V1) {
            return Body.Field.class;
        }
        return Body.Field_V2.class;
    }

    public static API getVersion() {
        return version;
    }

    public static void setVersion(API version) {
        Wrapper.version = version;
    }

    public String getDataXML() {
        return dataXML;
    }

    public void setDataXML(String dataXML) {
        this.dataXML = dataXML;
    }
}
