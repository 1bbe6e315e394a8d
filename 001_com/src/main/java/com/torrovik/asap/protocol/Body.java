/*
 * Jackson XML model of a message body: a flat list of FLD elements, each with code, fmt, name and
 * desc attributes and a text payload. The two field classes differ only in how the payload is
 * written, Field as a CDATA section and Field_V2 as plain element text. getData and hasField scan
 * the list linearly by code.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Body<T extends IField> {

    /**
     * With wrapping off, each FLD element sits directly inside the body element instead of inside
     * an extra list element. The list may be null after deserialization, and both scans below then
     * throw NullPointerException.
     */
    @Getter
    @JacksonXmlProperty(localName = "FLD")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<T> fields;

    /**
     * Returns the data of the first field whose code matches; when no field matches it returns an
     * empty string, so a missing field and an empty one look the same here, and hasField is needed
     * to tell them apart.
     */
    public String getData(int fieldCode) {
        for (T field : fields) {
            if (field.getCode() == fieldCode) {
                return field.getData();
            }
        }

        return "";
    }

    /**
     * Package-private; same first-match scan as getData, but reports only presence.
     */
    boolean hasField(int fieldCode) {
        for (T field : fields) {
            if (field.getCode() == fieldCode) {
                return true;
            }
        }
        return false;
    }

    @ToString
    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Field implements IField{

        @JacksonXmlProperty(localName = "code", isAttribute = true)
        private int code;

        @JacksonXmlProperty(localName = "fmt", isAttribute = true)
        private Format format;

        @JacksonXmlProperty(localName = "name", isAttribute = true)
        private String name;

        @JacksonXmlProperty(localName = "desc", isAttribute = true)
        private String description;

        /**
         * Payload is written inside a CDATA section, so markup characters in the data need no
         * escaping.
         */
        @JacksonXmlCData()
        private String data;
    }

    @ToString
    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Field_V2 implements IField{

        @JacksonXmlProperty(localName = "code", isAttribute = true)
        private int code;

        @JacksonXmlProperty(localName = "fmt", isAttribute = true)
        private Format format;

        @JacksonXmlProperty(localName = "name", isAttribute = true)
        private String name;

        @JacksonXmlProperty(localName = "desc", isAttribute = true)
        private String description;

        /**
         * Payload is the element's plain text content, escaped by the XML writer instead of
         * wrapped in CDATA.
         */
        @JacksonXmlText
        private String data;
    }

}
