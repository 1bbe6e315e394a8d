/*
 * Adjusts response objects in place in two independent passes. First, when the protocol version is
 * "2.1" or empty, printData is converted: serialize Base64-encodes it unless Wrapper's API version
 * is a V1 field version, and deserialize always Base64-decodes it into UTF-8 text. Second, for a
 * peer older than 0.2.5, the transaction id is carried between serverTrxId and uniqTrxNumber for
 * sale, refund and void responses. serialize takes the client's version for this step and
 * deserialize takes the server's. The print data branch covers seven response types; other
 * responses pass through unchanged.
 */
package com.torrovik.asap.protocol;

import android.util.Base64;

import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.LogResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.ReportResponse;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.VoidResponse;
import com.torrovik.asap.utils.Versions;

import java.nio.charset.StandardCharsets;

public class ReformatResponseFields {

    public static String VERSION_2_0 = "2.0";
    /**
     * Protocol version whose responses carry printData in Base64 form; an empty version string is
     * treated the same way.
     */
    public static String VERSION_2_1 = "2.1";
    /**
     * Peer version below which the transaction id is mirrored between serverTrxId and
     * uniqTrxNumber.
     */
    public static String VERSION_0_2_5 = "0.2.5";

    public static Response serialize(Response response, String version, String versionClient) {
        if (version != null) {
            // The version string is compared exactly, so a value such as "2.10" does not match.
            // The empty string is accepted alongside "2.1".
            if (version.equals(VERSION_2_1) || version.isEmpty()) {
                if (response instanceof SaleResponse) {
                    ((SaleResponse) response).setPrintData(serializePrintData_2_1(((SaleResponse) response).getPrintData()));
                } else
                if (response instanceof RefundResponse) {
                    ((RefundResponse) response).setPrintData(serializePrintData_2_1(((RefundResponse) response).getPrintData()));

                } else
                if (response instanceof VoidResponse) {
                    ((VoidResponse) response).setPrintData(serializePrintData_2_1(((VoidResponse) response).getPrintData()));

                } else
                if (response instanceof ReportResponse) {
                    ((ReportResponse) response).setPrintData(serializePrintData_2_1(((ReportResponse) response).getPrintData()));

                } else
                if (response instanceof ReconciliationResponse) {
                    ((ReconciliationResponse) response).setPrintData(serializePrintData_2_1(((ReconciliationResponse) response).getPrintData()));

                } else
                if (response instanceof LogResponse) {
                    ((LogResponse) response).setPrintData(serializePrintData_2_1(((LogResponse) response).getPrintData()));

                } else
                if (response instanceof BalanceResponse) {
                    ((BalanceResponse) response).setPrintData(serializePrintData_2_1(((BalanceResponse) response).getPrintData()));

                }
            }
        }
        if (versionClient != null) {
            // Older clients read the id from uniqTrxNumber, so it is copied from serverTrxId. Only
            // sale, refund and void responses carry these fields here.
            if (Versions.compare(Versions.removeTail(versionClient), VERSION_0_2_5) < 0) {
                if (response instanceof SaleResponse) {
                    ((SaleResponse) response).setUniqTrxNumber(((SaleResponse) response).getServerTrxId());
                } else
                if (response instanceof RefundResponse) {
                    ((RefundResponse) response).setUniqTrxNumber(((RefundResponse) response).getServerTrxId());

                } else
                if (response instanceof VoidResponse) {
                    ((VoidResponse) response).setUniqTrxNumber(((VoidResponse) response).getServerTrxId());

                }
            }
        }
        return response;
    }

    public static Response deserialize(Response response, String version, String versionServer) {
        if (version != null) {
            // Same version test as serialize, so both sides of an exchange treat printData the
            // same way for a given version string.
            if (version.equals(VERSION_2_1) || version.isEmpty()) {

                if (response instanceof SaleResponse) {
                    ((SaleResponse) response).setPrintData(deserializePrintData_2_1(((SaleResponse) response).getPrintData()));
                } else
                if (response instanceof RefundResponse) {
                    ((RefundResponse) response).setPrintData(deserializePrintData_2_1(((RefundResponse) response).getPrintData()));

                } else
                if (response instanceof VoidResponse) {
                    ((VoidResponse) response).setPrintData(deserializePrintData_2_1(((VoidResponse) response).getPrintData()));

                } else
                if (response instanceof ReportResponse) {
                    ((ReportResponse) response).setPrintData(deserializePrintData_2_1(((ReportResponse) response).getPrintData()));

                } else
                if (response instanceof ReconciliationResponse) {
                    ((ReconciliationResponse) response).setPrintData(deserializePrintData_2_1(((ReconciliationResponse) response).getPrintData()));

                } else
                if (response instanceof LogResponse) {
                    ((LogResponse) response).setPrintData(deserializePrintData_2_1(((LogResponse) response).getPrintData()));

                } else
                if (response instanceof BalanceResponse) {
                    ((BalanceResponse) response).setPrintData(deserializePrintData_2_1(((BalanceResponse) response).getPrintData()));

                }
            }
        }
        if (versionServer != null) {
            // Reverse of the client-side copy: an older server sends the id in uniqTrxNumber, so
            // it is moved into serverTrxId.
            if (Versions.compare(Versions.removeTail(versionServer), VERSION_0_2_5) < 0) {
                if (response instanceof SaleResponse) {
                    ((SaleResponse) response).setServerTrxId(((SaleResponse) response).getUniqTrxNumber());
                } else
                if (response instanceof RefundResponse) {
                    ((RefundResponse) response).setServerTrxId(((RefundResponse) response).getUniqTrxNumber());

                } else
                if (response instanceof VoidResponse) {
                    ((VoidResponse) response).setServerTrxId(((VoidResponse) response).getUniqTrxNumber());

                }
            }
        }
        return response;
    }

    /**
     * Null or empty input gives null, not "". Under a V1 field API the text is returned as is.
     * Otherwise its UTF-8 bytes are encoded with flag 0 (Base64.DEFAULT): for example "Hi" encodes
     * to "SGk=" followed by the line terminator that DEFAULT adds.
     */
    private static String serializePrintData_2_1(String printData) {
        if (printData == null || printData.isEmpty()) {
            return null;
        } else {
            // Wrapper.getVersion() is the process-wide API setting, not the version argument of
            // serialize.
            if (Wrapper.getVersion().equals(API.VERSION_SYNC_FIELD_V1) ||
                Wrapper.getVersion().equals(API.VERSION_ASNC_FIELD_V1)) {
                return printData;

            } else {
                return Base64.encodeToString(printData.getBytes(StandardCharsets.UTF_8), 0);
            }
        }
    }

    /**
     * Null or empty input gives "" rather than null. Decoding does not check the API version.
     * Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
     * here.
     */
    private static String deserializePrintData_2_1(String printData) {
        if (printData == null || printData.isEmpty()) {
            return "";
        } else {
            return new String(Base64.decode(printData, 0), StandardCharsets.UTF_8);
        }
    }

}
