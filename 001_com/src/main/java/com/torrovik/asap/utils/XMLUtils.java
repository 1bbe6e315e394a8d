/*
 * Builds a Jackson XmlMapper on Woodstox StAX factories. It also checks at runtime that key
 * classes of the XML and Bouncy Castle dependencies can be loaded, reporting the Maven coordinate
 * of the first one that cannot.
 */
package com.torrovik.asap.utils;

import android.content.Context;

import com.torrovik.asap.exception.ASAPException;
import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.openssl.PEMParser;

public class XMLUtils {
    private static String TAG = XMLUtils.class.getCanonicalName();

    /**
     * A new mapper is built on each call. NON_NULL inclusion leaves null fields out of the
     * serialized XML.
     */
    public static XmlMapper createMapper() {
        XMLInputFactory xmlInputFactory = new WstxInputFactory();
        XMLOutputFactory xmlOutputFactory = new WstxOutputFactory();

        XmlFactory factory = new XmlFactory(xmlInputFactory, xmlOutputFactory);
        XmlMapper objectMapper = new XmlMapper(factory);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return objectMapper;
    }

    /**
     * Classes are checked in insertion order (LinkedHashMap), so only the first missing dependency
     * is logged and thrown as ASAPException. NoClassDefFoundError is caught alongside
     * ClassNotFoundException because a class can be present while a class it needs to load is not.
     */
    public static void checkMissedDependecies(Context context) throws ASAPException {
        Map<String, String> clazzPakage = new LinkedHashMap<String, String>() {
            {
                put("javax.xml.stream.XMLInputFactory", "javax.xml.stream:stax-api");
                put("com.ctc.wstx.stax.WstxInputFactory", "com.fasterxml.woodstox:woodstox-core");
                put("com.fasterxml.jackson.dataformat.xml.XmlMapper", "com.fasterxml.jackson.dataformat:jackson-dataformat-xml");
                put("com.fasterxml.jackson.databind.DeserializationFeature","com.fasterxml.jackson.core:jackson-databind");
                put("org.bouncycastle.openssl.PEMParser", "org.bouncycastle:bcpkix-jdk15on");
                put("org.bouncycastle.asn1.pkcs.RSAPrivateKey", "org.bouncycastle:bcprov-jdk15on");
            }
        };

        for (Map.Entry<String, String> entry : clazzPakage.entrySet()) {
            try {
                Class.forName(entry.getKey());
            } catch (NoClassDefFoundError | ClassNotFoundException e) {
                String message = "Failed to find package: " + entry.getValue();
                Log.e(context, TAG, message);
                throw new ASAPException(message);
            }
        }
    }
}
