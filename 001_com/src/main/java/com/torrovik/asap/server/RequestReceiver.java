/*
 * Callback contract for code that serves requests. Each of the nine methods takes one parsed
 * request type and returns the response of the matching kind: sale, void, status, refund, balance,
 * reconciliation, report, log or card data. No method declares a checked exception, so
 * implementations cannot throw one and have to report failure through the response object they
 * return.
 */
package com.torrovik.asap.server;

import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.CardDataResponse;
import com.torrovik.asap.protocol.response.LogResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.ReportResponse;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.StatusResponse;
import com.torrovik.asap.protocol.response.VoidResponse;

/**
 * Implement this interface for receiving requests and returning their responses
 */
public interface RequestReceiver {

    SaleResponse saleReceived(SaleRequest request);

    VoidResponse voidReceived(VoidRequest request);

    StatusResponse statusReceived(StatusRequest request);

    RefundResponse refundReceived(RefundRequest request);

    BalanceResponse balanceReceived(BalanceRequest request);

    ReconciliationResponse reconciliationReceived(ReconciliationRequest request);

    ReportResponse reportReceived(ReportRequest request);

    LogResponse logReceived(LogRequest request);

    CardDataResponse cardDataReceived(CardDataRequest request);

}
