/*
 * Rewrites request fields in place so that peers older than 0.2.5 get the older field layout, and
 * returns the same object. serialize takes the server's version and copies values into the fields
 * an older server reads. deserialize takes the client's version and reverses that mapping. Both do
 * nothing when the version is null or, once Versions.removeTail has cut it, compares at or above
 * "0.2.5". Only the five listed request types are changed; any other Request is returned
 * untouched.
 */
package com.torrovik.asap.protocol;

import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.utils.StringUtils;
import com.torrovik.asap.utils.Versions;

public class ReformatRequestFields {

    /**
     * Threshold version: a peer whose trimmed version compares lower than this gets the legacy
     * token/trxNumber mapping.
     */
    public static String VERSION_0_2_5 = "0.2.5";

    public static Request serialize(Request request, String versionServer) {
        if (versionServer == null) {
            return request;
        }
        // A negative compare result means the server is older than 0.2.5; equal or newer versions
        // skip the whole block.
        if (Versions.compare(Versions.removeTail(versionServer), VERSION_0_2_5) < 0) {
            if (request instanceof SaleRequest) {
                // The token is filled from trxNumber only when it is null or empty, so a token
                // that is already set is kept.
                if (StringUtils.isNullOrEmpty(((SaleRequest) request).getToken())) {
                    ((SaleRequest) request).setToken(((SaleRequest) request).getTrxNumber());
                }
            } else
            if (request instanceof RefundRequest) {
                // The token must take the old trxNumber before trxNumber is overwritten with
                // serverTrxId below. In the other order, the token would receive the server id
                // instead.
                if (StringUtils.isNullOrEmpty(((RefundRequest) request).getToken())) {
                    ((RefundRequest) request).setToken(((RefundRequest) request).getTrxNumber());
                }

                ((RefundRequest) request).setTrxNumber(((RefundRequest) request).getServerTrxId());
            } else
            if (request instanceof VoidRequest) {
                // Same order as for refunds: save trxNumber into the token first, then replace
                // trxNumber with serverTrxId.
                if (StringUtils.isNullOrEmpty(((VoidRequest) request).getToken())) {
                    ((VoidRequest) request).setToken(((VoidRequest) request).getTrxNumber());
                }

                ((VoidRequest) request).setTrxNumber(((VoidRequest) request).getServerTrxId());

            } else
            if (request instanceof BalanceRequest) {
                // Balance and reconciliation requests have no server id step; only the empty token
                // is filled.
                if (StringUtils.isNullOrEmpty(((BalanceRequest) request).getToken())) {
                    ((BalanceRequest) request).setToken(((BalanceRequest) request).getTrxNumber());
                }
            } else
            if (request instanceof ReconciliationRequest) {
                if (StringUtils.isNullOrEmpty(((ReconciliationRequest) request).getToken())) {
                    ((ReconciliationRequest) request).setToken(((ReconciliationRequest) request).getTrxNumber());
                }
            }
        }
        return request;
    }

    /**
     * Reverse of serialize, applied when the client is older than 0.2.5. Here the token is always
     * copied into trxNumber, with no check for an empty token, so a null token also nulls
     * trxNumber.
     */
    public static Request deserialize(Request request, String versionClient) {
        if (versionClient == null) {
            return request;
        }
        if (Versions.compare(Versions.removeTail(versionClient), VERSION_0_2_5) < 0) {
            // For refund and void, trxNumber is moved into serverTrxId before the token overwrites
            // it. Example: trxNumber "S1" and token "T7" become serverTrxId "S1" and trxNumber
            // "T7".
            if (request instanceof SaleRequest) {
                ((SaleRequest) request).setTrxNumber(((SaleRequest) request).getToken());
            } else
            if (request instanceof RefundRequest) {
                ((RefundRequest) request).setServerTrxId(((RefundRequest) request).getTrxNumber());
                ((RefundRequest) request).setTrxNumber(((RefundRequest) request).getToken());

            } else
            if (request instanceof VoidRequest) {
                ((VoidRequest) request).setServerTrxId(((VoidRequest) request).getTrxNumber());
                ((VoidRequest) request).setTrxNumber(((VoidRequest) request).getToken());

            } else
            if (request instanceof BalanceRequest) {
                ((BalanceRequest) request).setTrxNumber(((BalanceRequest) request).getToken());

            } else
            if (request instanceof ReconciliationRequest) {
                ((ReconciliationRequest) request).setTrxNumber(((ReconciliationRequest) request).getToken());

            }
        }
        return request;
    }
}
