/*
 * Translates between the ASAP protocol's request and response objects and the SDK's common cashbox
 * ones. convertRequest turns an incoming ASAP request into the matching SDK request through that
 * type's builder, and convertResponse copies an SDK response's fields into a new ASAP response of
 * the same kind. Both methods choose a branch by runtime type from the same nine operations: sale,
 * void, refund, balance, reconciliation, log, report, card data and status. They return null for a
 * null argument or for any other type. The class keeps no fields, so calls share no state.
 */
package com.sdk.common.cashbox.asap;

import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.ErrorReason;
import com.torrovik.asap.protocol.response.Response;
import com.sdk.common.cashbox.AbstractConverter;
import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.CardDataResponse;
import com.sdk.common.cashbox.response.LogResponse;
import com.sdk.common.cashbox.response.ReconciliationResponse;
import com.sdk.common.cashbox.response.RefundResponse;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.cashbox.response.StatusResponse;
import com.sdk.common.cashbox.response.VoidResponse;

/**
 * The type arguments bind T_REQ and T_RES to the ASAP Request and Response, so convertRequest
 * takes an ASAP request and convertResponse returns an ASAP response.
 */
public class ASAPConverter implements AbstractConverter<Request, Response> {

    /**
     * Each branch builds a fresh ASAP response and copies success, the error reason and the fields
     * that operation carries. Any field a branch does not set keeps whatever value the new object
     * starts with.
     */
    @Override
    public Response convertResponse(com.sdk.common.cashbox.response.Response response, Request request) {

        // Sale carries the widest set of fields: read type, PAN, host time, authorization code,
        // reference number and acquiring bank, on top of the amount, currency and transaction data
        // the other branches share.
        if (response instanceof SaleResponse) {
            com.torrovik.asap.protocol.response.SaleResponse response1 = new com.torrovik.asap.protocol.response.SaleResponse();
            response1.setPrintData(((SaleResponse) response).getPrintData());
            // The error reason is mapped through ErrorReason.fromValue using its value field. The
            // SDK response must therefore hold a non-null error reason, or the field access throws
            // NullPointerException; every branch has the same requirement.
            response1.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            response1.setSuccess(response.isSuccess());
            response1.setAmount(((SaleResponse) response).getAmount());
            response1.setCurrency(((SaleResponse) response).getCurrency());
            response1.setHostDateTime(((SaleResponse) response).getHostDateTime());
            response1.setReadType(((SaleResponse) response).getReadType());
            response1.setPan(((SaleResponse) response).getPan());
            response1.setRespCode(((SaleResponse) response).getRespCode());
            response1.setUniqTrxNumber(((SaleResponse) response).getUniqTrxNumber());
            response1.setExtDeviceId(((SaleResponse) response).getExtDeviceId());
            response1.setMerchantId(((SaleResponse) response).getMerchantId());
            response1.setTrxStatus(((SaleResponse) response).getTrxStatus());
            // The ASAP token is filled from the SDK response's UUID. The void, refund and balance
            // branches fill it the same way.
            response1.setToken(((SaleResponse) response).getUUID());
            response1.setAuthCode(((SaleResponse) response).getAuthCode());
            response1.setRefNumber(((SaleResponse) response).getRefNumber());
            response1.setExtDeviceDateTime(((SaleResponse) response).getExtDeviceDateTime());
            response1.setAcquiringBank(((SaleResponse) response).getAcquiringBank());

            return response1;
        } else if (response instanceof VoidResponse) {
            com.torrovik.asap.protocol.response.VoidResponse response1 = new com.torrovik.asap.protocol.response.VoidResponse();
            response1.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            response1.setSuccess(response.isSuccess());
            response1.setPrintData(((VoidResponse) response).getPrintData());
            response1.setAmount(((VoidResponse) response).getAmount());
            response1.setCurrency(((VoidResponse) response).getCurrency());
            response1.setRespCode(((VoidResponse) response).getRespCode());
            response1.setUniqTrxNumber(((VoidResponse) response).getUniqTrxNumber());
            response1.setExtDeviceId(((VoidResponse) response).getExtDeviceId());
            response1.setMerchantId(((VoidResponse) response).getMerchantId());
            response1.setTrxStatus(((VoidResponse) response).getTrxStatus());
            response1.setToken(((VoidResponse) response).getUUID());
            response1.setPrintData(((VoidResponse) response).getPrintData());
            response1.setRefNumber(((VoidResponse) response).getRefNumber());
            response1.setExtDeviceDateTime(((VoidResponse) response).getExtDeviceDateTime());
            response1.setAcquiringBank(((VoidResponse) response).getAcquiringBank());

            return response1;
        } else if (response instanceof RefundResponse) {
            com.torrovik.asap.protocol.response.RefundResponse response1 = new com.torrovik.asap.protocol.response.RefundResponse();
            response1.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            response1.setSuccess(response.isSuccess());
            response1.setPrintData(((RefundResponse) response).getPrintData());
            response1.setAmount(((RefundResponse) response).getAmount());
            response1.setCurrency(((RefundResponse) response).getCurrency());
            response1.setRespCode(((RefundResponse) response).getRespCode());
            response1.setUniqTrxNumber(((RefundResponse) response).getUniqTrxNumber());
            response1.setExtDeviceId(((RefundResponse) response).getExtDeviceId());
            response1.setMerchantId(((RefundResponse) response).getMerchantId());
            response1.setTrxStatus(((RefundResponse) response).getTrxStatus());
            response1.setToken(((RefundResponse) response).getUUID());
            response1.setPrintData(((RefundResponse) response).getPrintData());
            response1.setExtDeviceDateTime(((RefundResponse) response).getExtDeviceDateTime());
            response1.setAcquiringBank(((RefundResponse) response).getAcquiringBank());

            return response1;
        } else if (response instanceof BalanceResponse) {
            com.torrovik.asap.protocol.response.BalanceResponse response1 = new com.torrovik.asap.protocol.response.BalanceResponse();
            response1.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            response1.setSuccess(response.isSuccess());
            response1.setPrintData(((BalanceResponse) response).getPrintData());
            response1.setAmount(((BalanceResponse) response).getAmount());
            response1.setCurrency(((BalanceResponse) response).getCurrency());
            response1.setRespCode(((BalanceResponse) response).getRespCode());
            response1.setTrxStatus(((BalanceResponse) response).getTrxStatus());
            response1.setToken(((BalanceResponse) response).getUUID());
            response1.setPrintData(((BalanceResponse) response).getPrintData());
            response1.setExtDeviceDateTime(((BalanceResponse) response).getExtDeviceDateTime());

            return response1;
        } else if (response instanceof ReconciliationResponse) {
            com.torrovik.asap.protocol.response.ReconciliationResponse response1 = new com.torrovik.asap.protocol.response.ReconciliationResponse();
            response1.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            response1.setSuccess(response.isSuccess());
            response1.setPrintData(((ReconciliationResponse) response).getPrintData());
            response1.setRespCode(((ReconciliationResponse) response).getRespCode());
            response1.setUniqTrxNumber(((ReconciliationResponse) response).getUniqTrxNumber());
            response1.setExtDeviceId(((ReconciliationResponse) response).getExtDeviceId());
            response1.setMerchantId(((ReconciliationResponse) response).getMerchantId());
            response1.setTrxStatus(((ReconciliationResponse) response).getTrxStatus());
            response1.setExtDeviceDateTime(((ReconciliationResponse) response).getExtDeviceDateTime());
            response1.setPrintData(((ReconciliationResponse) response).getPrintData());
            response1.setToken(((ReconciliationResponse) response).getToken());

            return response1;
        } else if (response instanceof LogResponse) {
            com.torrovik.asap.protocol.response.LogResponse response1 = new com.torrovik.asap.protocol.response.LogResponse();
            response1.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            response1.setSuccess(response.isSuccess());
            response1.setPrintData(((LogResponse) response).getPrintData());
            response1.setAmount(((LogResponse) response).getAmount());
            response1.setCurrency(((LogResponse) response).getCurrency());
            response1.setHostDateTime(((LogResponse) response).getHostDateTime());
            response1.setReadType(((LogResponse) response).getReadType());
            response1.setPan(((LogResponse) response).getPan());
            response1.setRespCode(((LogResponse) response).getRespCode());
            response1.setUniqTrxNumber(((LogResponse) response).getUniqTrxNumber());
            response1.setExtDeviceId(((LogResponse) response).getExtDeviceId());
            response1.setMerchantId(((LogResponse) response).getMerchantId());
            response1.setTrxStatus(((LogResponse) response).getTrxStatus());
            response1.setAuthCode(((LogResponse) response).getAuthCode());
            response1.setRefNumber(((LogResponse) response).getRefNumber());
            response1.setExtDeviceDateTime(((LogResponse) response).getExtDeviceDateTime());
            response1.setPrintData(((LogResponse) response).getPrintData());
            response1.setAcquiringBank(((LogResponse) response).getAcquiringBank());

            return response1;
        } else if (response instanceof ReportResponse) {
            com.torrovik.asap.protocol.response.ReportResponse response1 = new com.torrovik.asap.protocol.response.ReportResponse();
            response1.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            response1.setSuccess(response.isSuccess());
            response1.setPrintData(((ReportResponse) response).getPrintData());
            response1.setUniqTrxNumber(((ReportResponse) response).getUniqTrxNumber());
            response1.setTrxStatus(((ReportResponse) response).getTrxStatus());
            response1.setPrintData(((ReportResponse) response).getPrintData());
            response1.setCommandMode(((ReportResponse) response).getCommandMode());

            return response1;
        } else if (response instanceof CardDataResponse) {
            com.torrovik.asap.protocol.response.CardDataResponse response1 = new com.torrovik.asap.protocol.response.CardDataResponse();
            response1.setSuccess(response.isSuccess());
            response1.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            response1.setPan(((CardDataResponse) response).getPan());
            response1.setRespCode(((CardDataResponse) response).getRespCode());
            response1.setUniqTrxNumber(((CardDataResponse) response).getUniqTrxNumber());
            response1.setTrxStatus(((CardDataResponse) response).getTrxStatus());
            response1.setAmount(((CardDataResponse) response).getAmount());
            response1.setCurrency(((CardDataResponse) response).getCurrency());
            response1.setReadType(((CardDataResponse) response).getReadType());
            response1.setPanHash(((CardDataResponse) response).getPanHash());

            return response1;
        } else if (response instanceof StatusResponse) {
            com.torrovik.asap.protocol.response.StatusResponse response1 = new com.torrovik.asap.protocol.response.StatusResponse();
            response1.setSuccess(response.isSuccess());
            response1.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            response1.setRespCode(((StatusResponse) response).getRespCode());
            response1.setTrxStatus(((StatusResponse) response).getTrxStatus());
            response1.setPrintData(((StatusResponse) response).getPrintData());

            return response1;
        }

        // Reached when the response is null, since instanceof is false for null, or when it is a
        // subtype that none of the branches tests.
        return null;
    }

    /**
     * Builds the SDK request through each type's builder and copies only the fields named in that
     * branch; any other field is left to the builder.
     */
    @Override
    public com.sdk.common.cashbox.requests.Request convertRequest(Request request) {
        // Sale, void, refund, balance and reconciliation pass the ASAP token straight into the SDK
        // token.
        if (request instanceof SaleRequest) {
            return com.sdk.common.cashbox.requests.SaleRequest.builder().amount(((SaleRequest) request).getAmount()).currency(((SaleRequest) request).getCurrency())
                    .operationCode(((SaleRequest) request).getOperationCode())
                    .token(((SaleRequest) request).getToken())
                    .build();
        } else if (request instanceof VoidRequest) {
            // Void and refund map identically: amount, currency, operation code, transaction
            // number and token.
            return com.sdk.common.cashbox.requests.VoidRequest.builder().amount(((VoidRequest) request).getAmount()).currency(((VoidRequest) request).getCurrency())
                    .operationCode(((VoidRequest) request).getOperationCode()).trxNumber(((VoidRequest) request).getTrxNumber())
                    .token(((VoidRequest) request).getToken())
                    .build();
        } else if (request instanceof RefundRequest) {
            return com.sdk.common.cashbox.requests.RefundRequest.builder().amount(((RefundRequest) request).getAmount())
                    .currency(((RefundRequest) request).getCurrency())
                    .operationCode(((RefundRequest) request).getOperationCode())
                    .trxNumber(((RefundRequest) request).getTrxNumber())
                    .token(((RefundRequest) request).getToken())
                    .build();
        } else if (request instanceof BalanceRequest) {
            // Balance forwards no amount, only the currency, operation code and token.
            return com.sdk.common.cashbox.requests.BalanceRequest.builder().currency(((BalanceRequest) request).getCurrency())
                    .operationCode(((BalanceRequest) request).getOperationCode())
                    .token(((BalanceRequest) request).getToken())
                    .build();
        } else if (request instanceof ReconciliationRequest) {
            // Reconciliation needs only the operation code and token.
            return com.sdk.common.cashbox.requests.ReconciliationRequest.builder().operationCode(((ReconciliationRequest) request).getOperationCode())
                    .token(((ReconciliationRequest) request).getToken())
                    .build();
        } else if (request instanceof LogRequest) {
            // For log and report, the ASAP transaction number goes into the SDK token field, and
            // no ASAP token is read.
            return com.sdk.common.cashbox.requests.LogRequest.builder()
                    .operationCode(((LogRequest) request).getOperationCode())
                    .token(((LogRequest) request).getTrxNumber())
                    .build();
        } else if (request instanceof ReportRequest) {
            // Report also forwards the command mode, the same field that the report branch of
            // convertResponse copies from the SDK response.
            return com.sdk.common.cashbox.requests.ReportRequest.builder()
                    .operationCode(((ReportRequest) request).getOperationCode())
                    .token(((ReportRequest) request).getTrxNumber())
                    .commandMode(((ReportRequest) request).getCommandMode())
                    .build();
        } else if (request instanceof CardDataRequest) {
            // Card data sets no token. It forwards the amount, currency, operation code and
            // merchant id.
            return com.sdk.common.cashbox.requests.CardDataRequest.builder()
                    .amount(((CardDataRequest) request).getAmount())
                    .currency(((CardDataRequest) request).getCurrency())
                    .operationCode(((CardDataRequest) request).getOperationCode())
                    .merchantId(((CardDataRequest) request).getMerchantId())
                    .build();
        } else if (request instanceof StatusRequest) {
            // A status request copies nothing from the ASAP request, so the result is whatever an
            // empty builder produces.
            return com.sdk.common.cashbox.requests.StatusRequest.builder().build();
        }

        // Returned when the request is null or is a type that none of the branches above matches.
        return null;
    }
}
