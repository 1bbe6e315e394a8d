/*
 * Provides one shared entry point that sets up the ASAP client and payment logic, builds launchers
 * for payment operations, runs terminal onboarding and turns result intents back into typed
 * responses. A caller sets the client certificate chain and key, then calls init. init sets the
 * transport, builds the application descriptor, saves default cashbox settings, validates the
 * config and hands it to PaymentLogic. Each operation method parses its string arguments and
 * delegates to an AriaPaymentActivity factory. parseResponse later rebuilds a response from an
 * Intent by switching on its "operation" extra. The onboarding field is the only state kept
 * between calls, and onboarding events reach the caller's callback through a main-thread Handler.
 */
package com.sdk.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.ASAPClient;
import com.torrovik.asap.client.exception.OtherRequestInProgressException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.cardterminal.CashboxService;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.onboarding.OnboardingLight;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;
import com.sdk.common.CashboxSettingsPreferences;
import com.sdk.common.entities.CertificateInfo;
import com.sdk.common.entities.CertificateType;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.onboarding.Onboarding;
import com.sdk.common.rkl.onboarding.StatusUpdater;
import com.sdk.pos.certificate.CertificateChain;
import com.sdk.pos.certificate.CertificateChainType;
import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.ErrorReason;
import com.sdk.common.cashbox.response.LogResponse;
import com.sdk.common.cashbox.response.ReconciliationResponse;
import com.sdk.common.cashbox.response.RefundResponse;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.cashbox.response.VoidResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Aria Payment SDK
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AriaPaymentSDK {

    // Log tag used by close when writing to logcat.
    private static final String TAG = AriaPaymentSDK.class.getSimpleName();

    // Created when the class loads, so every getInstance caller shares this object and its
    // onboarding field.
    private static AriaPaymentSDK INSTANCE = new AriaPaymentSDK();

    public static AriaPaymentSDK getInstance() {
        return INSTANCE;
    }

    // Shared by the two onboarding methods: startOnboarding replaces it on every call, while
    // checkOnboarding creates one only while it is still null. A check after a start therefore
    // reuses the started instance and the status updater bound to that start's callback.
    private Onboarding onboarding = null;

    protected AriaPaymentSDK() {
    }

    /* Public methods */

    /**
     * Set ASAP client certification chain.
     * @param certs X509 certificates chain
     * @throws SDKException if an exception occurs during set operation
     */
    public void setClientCertificates(String certs) throws SDKException {
        try {
            ASAPClient.getInstance().setCertChain(certs);
        } catch (IncorrectCertChainException | OtherRequestInProgressException e) {
            // Both checked ASAP exceptions are printed and rethrown wrapped in SDKException, so
            // callers handle a single exception type.
            e.printStackTrace();
            throw new SDKException(e);
        }
    }

    /**
     * Set ASAP client private key.
     * @param key formatted private key
     * @throws SDKException if an exception occurs during set operation
     */
    public void setClientPrivateKey(String key) throws SDKException {
        try {
            ASAPClient.getInstance().setPrivateKey(key);
        } catch (OtherRequestInProgressException | IncorrectKeyException e) {
            // Same wrapping as setClientCertificates: ASAP key errors reach the caller only as
            // SDKException.
            e.printStackTrace();
            throw new SDKException(e);
        }
    }

    /**
     * Initialize terminal.
     */
    public void initTerminal() {
        // Called only for its side effect of obtaining the terminal singleton; the returned
        // instance is not kept.
        AbstractTerminal.getInstance();
    }

    /**
     * Initialize SDK.
     * @param context application context
     * @param sdkConfig fully initialized config
     * @param callback initialization callback
     * @throws SDKException if an exception occurs during initialization
     */
    public void init(Context context, SDKConfig sdkConfig, InitCallback callback) throws SDKException {
        // Binds Logger to the context before anything else, because BuildConfigHelper.getValue
        // logs through the context-less Logger.instance() when a resource lookup fails.
        Logger.instance(context);
        try {
            BuildConfigHelper buildConfigHelper = new BuildConfigHelper(context);
            // Transport type, server package and timeout are set on the ASAP side before
            // PaymentLogic.init runs with this config.
            ASAPConfig.setTransportType(ASAPTransport.Type.TWO_POINT);
            ASAPClient.getInstance().setAsapServerPackage(sdkConfig.getPackageName());
            ASAPConfig.setRequestTimeout(sdkConfig.getRequestTimeout());
            // The descriptor combines resource strings, fixed activity settings and the device
            // reported by TerminalFactory. It must be stored into sdkConfig before validateConfig,
            // which reads getApplication().getDevice() to decide whether an ARIA address is
            // required.
            SDKConfig.Application app = new SDKConfig.Application()
                    .setId(buildConfigHelper.getApplicationId())
                    .setFlavor(buildConfigHelper.getFlavor())
                    .setActivityClass(AriaPaymentActivity.class)
                    .setFlagStartService("START_FROM_SERVICE")
                    .setFinishActivityAction("com.torrovik.cardterminal.FINISH_ACTIVITY_ACTION")
                    .setVersion(buildConfigHelper.getVersion())
                    .setDevice(TerminalFactory.getInstance().getDevice());
            sdkConfig.setApplication(app);
            // Runs before validation, so the default cashbox settings are persisted even when
            // validateConfig then throws.
            setDefaultTwoPointSettings(context);
            validateConfig(sdkConfig);
            ((PaymentLogic) PaymentLogic.getInstance()).setConfig(sdkConfig);
            PaymentLogic.getInstance().init(null, context, false, callback);
            // ASAP logging is switched off only after PaymentLogic.init has been called.
            ASAPClient.getInstance().disableLog(context);
        } catch (SDKException e) {
            // Only SDKException is caught here; it is printed and rethrown unchanged. Runtime
            // exceptions propagate without being printed.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Close SDK and stop cash box service.
     * @param context application context
     */
    public void close(Context context) {
        Log.i(TAG, "SDK closing ...");
        // Only the cashbox service is stopped. The onboarding field and the ASAP client settings
        // stay as they were, so a later init runs against the same singleton.
        Intent serviceIntent = new Intent(context, CashboxService.class);
        context.stopService(serviceIntent);
    }

    /**
     * Create {@link AriaPaymentActivity.Initable} instance for sale operation.
     * @param amount transaction amount
     * @param currency transaction currency
     * @param extDeviceParams external device parameters
     * @return {@link AriaPaymentActivity.Initable} instance
     */
    public AriaPaymentActivity.Initable sale(String amount, String currency, String extDeviceParams) {
        // Long.parseLong and Integer.parseInt throw NumberFormatException for null, empty or
        // decimal text, so "10.50" fails while "1050" becomes 1050L. Currency must be an integer
        // string.
        return AriaPaymentActivity.initSale(Long.parseLong(amount), Integer.parseInt(currency), extDeviceParams);
    }

    /**
     * Create {@link AriaPaymentActivity.Initable} instance for void operation.
     * @param amount transaction amount
     * @param currency transaction currency
     * @param uniqTrxNumber uniqTrxNumber of transaction to void
     * @param extDeviceParams external device parameters
     * @return {@link AriaPaymentActivity.Initable} instance
     */
    public AriaPaymentActivity.Initable cancel(String amount, String currency, String uniqTrxNumber, String extDeviceParams) {
        // Amount and currency are parsed as in sale; uniqTrxNumber is passed on as given to pick
        // the transaction to void.
        return AriaPaymentActivity.initVoid(Long.parseLong(amount), Integer.parseInt(currency), uniqTrxNumber, extDeviceParams);
    }

    /**
     * Create {@link AriaPaymentActivity.Initable} instance for refund operation.
     * @param amount transaction amount
     * @param currency transaction currency
     * @param uniqTrxNumber uniqTrxNumber of transaction to refund
     * @param extDeviceParams external device parameters
     * @return {@link AriaPaymentActivity.Initable} instance
     */
    public AriaPaymentActivity.Initable refund(String amount, String currency, String uniqTrxNumber, String extDeviceParams) {
        // Same parsing as cancel, but the request goes to the refund factory.
        return AriaPaymentActivity.initRefund(Long.parseLong(amount), Integer.parseInt(currency), uniqTrxNumber, extDeviceParams);
    }

    /**
     * Create {@link AriaPaymentActivity.Initable} instance for balance operation
     * @param currency currency of balance
     * @param extDeviceParams external device parameters
     * @return {@link AriaPaymentActivity.Initable} instance
     */
    public AriaPaymentActivity.Initable balance(String currency, String extDeviceParams) {
        // Only the currency is parsed, so a non-numeric currency throws NumberFormatException
        // before any activity setup.
        return AriaPaymentActivity.initBalance(Integer.parseInt(currency), extDeviceParams);
    }

    /**
     * Create {@link AriaPaymentActivity.Initable} instance for operation reconciliation.
     * @param extDeviceParams external device parameters
     * @return {@link AriaPaymentActivity.Initable} instance
     */
    public AriaPaymentActivity.Initable reconciliation(String extDeviceParams) {
        // No arguments are parsed here; the external device parameters go straight to the
        // reconciliation factory.
        return AriaPaymentActivity.initReconciliation(extDeviceParams);
    }

    /**
     * Create {@link AriaPaymentActivity.Initable} instance for operation log.
     * @param uniqTrxNumber uniqTrxNumber of transaction
     * @return {@link AriaPaymentActivity.Initable} instance
     */
    public AriaPaymentActivity.Initable log(String uniqTrxNumber) {
        return AriaPaymentActivity.initLog(uniqTrxNumber);
    }

    /**
     * Create {@link AriaPaymentActivity.Initable} instance for operation report.
     * @param uniqTrxNumber uniqTrxNumber of transaction
     * @param commandMode command mode
     * @return {@link AriaPaymentActivity.Initable} instance
     */
    public AriaPaymentActivity.Initable report(String uniqTrxNumber, int commandMode) {
        // commandMode is passed through unchanged and later comes back as "commandMode" in a
        // REPORT response.
        return AriaPaymentActivity.initReport(uniqTrxNumber, commandMode);
    }

    /**
     * Format device.
     * @param context application context
     * @param callback callback for format operation
     */
    public void format(Context context, FormatingCallback callback) {
        // Formatting runs on a new background thread. Both callback methods are called on that
        // thread, not on the main thread as the onboarding callbacks are.
        new Thread(() -> {
            // The && short-circuits: if the terminal format returns false, PaymentLogic.format is
            // never called and failure() is reported.
            if (AbstractTerminal.getInstance().format() && PaymentLogic.getInstance().format(context)) {
                callback.success();
            } else {
                callback.failure();
            }
        }).start();
    }

    // Runs synchronously on the caller's thread. The local OnboardingLight shadows the field, so
    // the shared onboarding instance is not touched.
    public void startLightOnboarding(Context context) {
        OnboardingLight onboarding = new OnboardingLight(context);
        try {
            boolean onboardingStatus = false;
            try {
                // onboardingStatus becomes true only when check returns without throwing; an
                // OnboardingException leaves it false and skips everything below.
                onboarding.check();
                onboardingStatus = true;
            } catch (OnboardingException ignored) {
            }
            if (onboardingStatus) {
                try {
                    // A failure to load certificates is ignored, so the key save below still runs
                    // whenever check succeeded.
                    onboarding.loadCertificates();
                } catch (OnboardingException | NetworkException ignored) {
                }
                AbstractTerminal.getInstance().getCryptoDevice().saveKLK(new byte[16]);
            }
        } catch (SaveKLKException e) {
            // A SaveKLKException is printed and swallowed; the method reports no outcome to its
            // caller.
            e.printStackTrace();
        }
    }

    /**
     * Start onboarding for application.
     * @param callback callback for onboarding
     */
    public void startOnboarding(Activity activity, OnboardingCallback callback) {
        try {
            // Builds a fresh instance on every call, replacing the shared field. The canceller
            // lambda always returns false, so PosOnboarding is never asked to cancel.
            // loadCertificates blocks the calling thread.
            onboarding = OnboardingFactory.getOnboarding(activity, getStatusUpdater(callback), () -> false);
            onboarding.loadCertificates();
        } catch (OnboardingException e) {
            if (callback != null) {
                // Exceptions thrown by the factory or loadCertificates reach the callback directly
                // on the calling thread, whereas status-updater errors are posted to the main
                // thread. A null callback silences both paths.
                callback.error(new SDKException(SDKErrorCode.ONBOARDING_ERROR));
            }
        } catch (NetworkException e) {
            if (callback != null) {
                // Network failures get their own error code, so callers can tell them apart from
                // onboarding failures.
                callback.error(new SDKException(SDKErrorCode.NETWORK_ERROR));
            }
        }
    }

    public boolean checkOnboarding(Activity activity) {
        try {
            if (onboarding == null) {
                // Created lazily with a null callback, so any progress or error events raised
                // during this check are dropped.
                onboarding = OnboardingFactory.getOnboarding(activity, getStatusUpdater(null), () -> false);
            }
            onboarding.check();
            // true means check completed without an exception; either exception type turns into
            // false instead of propagating.
            return true;
        } catch (OnboardingException | NetworkException e) {
            return false;
        }
    }

    // Maps each onboarding error event to its own SDKErrorCode and certsAllSuccess to success. All
    // other progress events are ignored, and ErrorCode arguments are discarded. Every callback is
    // posted to the main thread, and the null check happens inside the posted runnable, so a null
    // callback is safe.
    protected StatusUpdater getStatusUpdater(OnboardingCallback callback) {
        return new StatusUpdater() {

            @Override
            public void beforeGenerateCSR() {
            }

            @Override
            public void keyPairGeneration() {
            }

            @Override
            public void keyPairGenerationError() {
                // Posted rather than called directly, so the error reaches the callback
                // asynchronously even if the event fires on the main thread.
                mainThread(() -> {
                    if (callback != null) callback.error(new SDKException(SDKErrorCode.ONBOARDING_KEY_PAIR_GENERATION));
                });
            }

            @Override
            public void csrGeneration() {
            }

            @Override
            public void csrGenerationError() {
                mainThread(() -> {
                    if (callback != null) callback.error(new SDKException(SDKErrorCode.ONBOARDING_CSR_GENERATION));
                });
            }

            @Override
            public void beforeDownloadCertificates() {
            }

            @Override
            public void downloadLinkError(ErrorCode errorCode) {
                mainThread(() -> {
                    if (callback != null) callback.error(new SDKException(SDKErrorCode.ONBOARDING_DOWNLOAD_LINK));
                });
            }

            @Override
            public void downloadResponseError(ErrorCode errorCode) {
                mainThread(() -> {
                    if (callback != null) callback.error(new SDKException(SDKErrorCode.ONBOARDING_DOWNLOAD_RESPONSE));
                });
            }

            @Override
            public void certsReceivedSuccess() {
            }

            @Override
            public void certsReceiveError() {
                mainThread(() -> {
                    if (callback != null) callback.error(new SDKException(SDKErrorCode.ONBOARDING_CERTS_RECEIVE));
                });
            }

            @Override
            public void certsAuth() {
            }

            @Override
            public void certsAuthError(ErrorCode errorCode) {
                mainThread(() -> {
                    if (callback != null) callback.error(new SDKException(SDKErrorCode.ONBOARDING_CERTS_AUTH));
                });
            }

            @Override
            public void certsAuthSuccess() {
            }

            @Override
            public void certsAllSuccess() {
                // The only event that reports success; certsAuthSuccess and certsReceivedSuccess
                // alone do not complete onboarding for the caller.
                mainThread(() -> {
                    if (callback != null) callback.success();
                });
            }
        };
    }

    /**
     * Parse response from POS application.
     * @param data intent for getting data from POS
     * @return instance of response
     */
    public Response parseResponse(Intent data) {
        // Returns null when the Intent, its extras or the "response" bundle is missing, or when
        // the operation matches no branch below.
        if (data == null) {
            return null;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return null;
        }

        Response result = null;

        // The "operation" extra is cast directly to Operation, so a value of another type throws
        // ClassCastException. A missing key yields null, matches no branch and leaves result null.
        Operation operation = (Operation) Objects.requireNonNull(bundle).get("operation");

        // Field values come from a nested bundle under "response", separate from the top-level
        // "operation" extra.
        Bundle subBundle = data.getBundleExtra("response");
        if (subBundle == null) {
            return null;
        }
        // Each branch copies a fixed set of keys. Missing keys take Bundle defaults: 0 for getLong
        // and getInt, null for getString.
        if (operation == Operation.SALE) {
            SaleResponse saleResult = new SaleResponse();
            saleResult.setAmount(subBundle.getLong("amount"));
            saleResult.setCurrency(subBundle.getInt("currency"));
            saleResult.setReadType(subBundle.getInt("readType"));
            saleResult.setOperationCode(subBundle.getInt("operationCode"));
            saleResult.setPan(subBundle.getString("pan"));
            saleResult.setRespCode(subBundle.getString("respCode"));
            saleResult.setAuthCode(subBundle.getString("authCode"));
            saleResult.setTrxStatus(subBundle.getString("trxStatus"));
            saleResult.setRefNumber(subBundle.getString("refNumber"));
            saleResult.setPrintData(subBundle.getString("printData"));
            saleResult.setMerchantId(subBundle.getString("merchantId"));
            saleResult.setExtDeviceId(subBundle.getString("extDeviceId"));
            saleResult.setHostDateTime(subBundle.getString("hostDateTime"));
            saleResult.setUniqTrxNumber(subBundle.getString("uniqTrxNumber"));
            saleResult.setExtDeviceDateTime(subBundle.getString("extDeviceDateTime"));
            result = saleResult;
        } else if (operation == Operation.VOID) {
            VoidResponse outputParameters = new VoidResponse();
            outputParameters.setAmount(subBundle.getLong("amount"));
            outputParameters.setCurrency(subBundle.getInt("currency"));
            outputParameters.setOperationCode(subBundle.getInt("operationCode"));
            outputParameters.setRespCode(subBundle.getString("respCode"));
            outputParameters.setTrxStatus(subBundle.getString("trxStatus"));
            outputParameters.setPrintData(subBundle.getString("printData"));
            outputParameters.setMerchantId(subBundle.getString("merchantId"));
            outputParameters.setExtDeviceId(subBundle.getString("extDeviceId"));
            outputParameters.setUniqTrxNumber(subBundle.getString("uniqTrxNumber"));
            outputParameters.setExtDeviceDateTime(subBundle.getString("extDeviceDateTime"));
            result = outputParameters;
        } else if (operation == Operation.REFUND) {
            RefundResponse outputParameters = new RefundResponse();
            outputParameters.setAmount(subBundle.getLong("amount"));
            outputParameters.setCurrency(subBundle.getInt("currency"));
            outputParameters.setOperationCode(subBundle.getInt("operationCode"));
            outputParameters.setRespCode(subBundle.getString("respCode"));
            outputParameters.setTrxStatus(subBundle.getString("trxStatus"));
            outputParameters.setPrintData(subBundle.getString("printData"));
            outputParameters.setMerchantId(subBundle.getString("merchantId"));
            outputParameters.setExtDeviceId(subBundle.getString("extDeviceId"));
            outputParameters.setUniqTrxNumber(subBundle.getString("uniqTrxNumber"));
            outputParameters.setExtDeviceDateTime(subBundle.getString("extDeviceDateTime"));
            result = outputParameters;
        } else if (operation == Operation.BALANCE) {
            BalanceResponse outputParameters = new BalanceResponse();
            outputParameters.setAmount(subBundle.getLong("amount"));
            outputParameters.setCurrency(subBundle.getInt("currency"));
            outputParameters.setOperationCode(subBundle.getInt("operationCode"));
            outputParameters.setRespCode(subBundle.getString("respCode"));
            outputParameters.setTrxStatus(subBundle.getString("trxStatus"));
            outputParameters.setPrintData(subBundle.getString("printData"));
            outputParameters.setExtDeviceDateTime(subBundle.getString("extDeviceDateTime"));
            result = outputParameters;
        } else if (operation == Operation.RECONCILIATION) {
            ReconciliationResponse outputParameters = new ReconciliationResponse();
            outputParameters.setOperationCode(subBundle.getInt("operationCode"));
            outputParameters.setRespCode(subBundle.getString("respCode"));
            outputParameters.setTrxStatus(subBundle.getString("trxStatus"));
            outputParameters.setPrintData(subBundle.getString("printData"));
            outputParameters.setMerchantId(subBundle.getString("merchantId"));
            outputParameters.setExtDeviceId(subBundle.getString("extDeviceId"));
            outputParameters.setUniqTrxNumber(subBundle.getString("uniqTrxNumber"));
            outputParameters.setExtDeviceDateTime(subBundle.getString("extDeviceDateTime"));
            result = outputParameters;
        } else if (operation == Operation.LOG) {
            LogResponse logResponse = new LogResponse();
            logResponse.setUniqTrxNumber(subBundle.getString("uniqTrxNumber"));
            logResponse.setTrxStatus(subBundle.getString("trxStatus"));
            logResponse.setAmount(subBundle.getLong("amount"));
            logResponse.setCurrency(subBundle.getInt("currency"));
            logResponse.setHostDateTime(subBundle.getString("hostDateTime"));
            logResponse.setReadType(subBundle.getInt("readType"));
            logResponse.setPan(subBundle.getString("pan"));
            logResponse.setAuthCode(subBundle.getString("authCode"));
            logResponse.setRefNumber(subBundle.getString("refNumber"));
            logResponse.setRespCode(subBundle.getString("respCode"));
            logResponse.setExtDeviceDateTime(subBundle.getString("extDeviceDateTime"));
            logResponse.setExtDeviceId(subBundle.getString("extDeviceId"));
            logResponse.setMerchantId(subBundle.getString("merchantId"));
            logResponse.setPrintData(subBundle.getString("printData"));
            result = logResponse;
        } else if (operation == Operation.REPORT) {
            ReportResponse reportResponse = new ReportResponse();
            reportResponse.setUniqTrxNumber(subBundle.getString("uniqTrxNumber"));
            reportResponse.setTrxStatus(subBundle.getString("trxStatus"));
            reportResponse.setCommandMode(subBundle.getInt("commandMode"));
            reportResponse.setPrintData(subBundle.getString("printData"));
            result = reportResponse;
        }

        if (result != null) {
            // success falls back to false when the key is absent. Because of this shared step,
            // every non-null result has its success flag set.
            result.setSuccess(subBundle.getBoolean("success"));
            ErrorReason errorReason = ErrorReason.fromValue(subBundle.getInt("errorReason"));
            // An error reason is stored only when ErrorReason.fromValue maps the int, which is 0
            // if the key is absent. Otherwise the response keeps whatever default it has.
            if (errorReason != null) {
                result.setErrorReason(errorReason);
            }
        }

        return result;
    }

    // Always returns a one-element array: a PRODUCTION chain built in the order ROOT, CAD,
    // TERMINAL.
    public CertificateChain[] getCertificateInfo(Context context) {
        List<CertificateInfo> certificateInfoProd = new ArrayList<>();
        certificateInfoProd.add(RKLUtils.createCertificationInfo(CertificateType.ROOT, context));
        certificateInfoProd.add(RKLUtils.createCertificationInfo(CertificateType.CAD, context));
        certificateInfoProd.add(RKLUtils.createCertificationInfo(CertificateType.TERMINAL, context));
        CertificateChain certificateChain = new CertificateChain();
        certificateChain.setType(CertificateChainType.PRODUCTION);
        certificateChain.setChain(certificateInfoProd);

        return new CertificateChain[] {certificateChain};
    }

    public String[] getPermissions() {
        // Delegates entirely to the terminal singleton, so the list depends on the terminal
        // implementation.
        return AbstractTerminal.getInstance().getPermissions();
    }

    /* Private methods and classes */

    private void mainThread(Runnable runnable) {
        // Posts to the main looper through a new Handler each time, so the runnable always runs
        // later on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    // Checks run in order, and the first failure decides the error code: null config, then package
    // name, then the ARIA address (skipped for TAP2PHONE), then the CA address, which is always
    // required.
    private void validateConfig(SDKConfig config) throws SDKException {
        if (config == null) {
            throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE);
        }
        if (config.getPackageName() == null) {
            throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE_PACKAGE_NAME);
        }
        if (config.getApplication().getDevice() != Device.TAP2PHONE) {
            if (!validateConfigAddress(config.getAriaAddress())) {
                throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE_ARIA_ADDRESS);
            }
        }
        if (!validateConfigAddress(config.getCaAddress())) {
            throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE_CA_ADDRESS);
        }
    }

    private boolean validateConfigAddress(SDKConfig.Address address) {
        return address != null && address.getHost() != null && !address.getHost().isEmpty() && address.getPort() != null && !address.getPort().isEmpty()
                && address.getProtocol() != null && address.getType() != null;
    }

    // Builds new cashbox settings with ECR over Intent, the ASAP register protocol and on-terminal
    // cheque printing, then persists them through CashboxSettingsPreferences.
    private void setDefaultTwoPointSettings(Context context) {
        CashboxSettings twoPointSettings = new CashboxSettings();
        CashboxSettings.ECRSettings ecrSettings = new CashboxSettings.ECRSettings();

        ecrSettings.setCommunicationType(CashboxSettings.ECRSettings.CommunicationType.INTENT);
        ecrSettings.setCashRegisterProtocol(CashboxSettings.ECRSettings.Protocol.ASAP);

        twoPointSettings.setEcrSettings(ecrSettings);

        ecrSettings.setPrintChequeOnTerminal(true);

        CashboxSettingsPreferences.saveCashboxSettings(twoPointSettings, context);
    }

    // format calls exactly one of these once, on its background thread.
    public interface FormatingCallback{
        void success();
        void failure();
    }

    // Errors raised through the status updater arrive on the main thread, but exceptions caught in
    // startOnboarding are reported on the calling thread.
    public interface OnboardingCallback{
        void success();
        /**
         * Called when an error occurs during onboarding.
         * @param  e the error that occurred during onboarding.
         */
        void error(Throwable e);
    }

    /**
     * Operation's types
     */
    public enum Operation {
        /**
         * parseResponse compares the cast extra against these constants directly; lookup is a
         * separate name-based path.
         */
        SALE, VOID, REFUND, BALANCE, RECONCILIATION, LOG, REPORT;

        public static Operation lookup(String value) {
            // Matching is exact and case-sensitive on the constant name: "SALE" finds SALE, while
            // "sale" or null returns null.
            for (Operation operation : values()) {
                if (operation.name().equals(value)) {
                    return operation;
                }
            }
            return null;
        }

    }

    /**
     * Interface ActivityInitable allows to run AriaPaymentActivity with inner parameters
     */
    public interface ActivityInitable {
        /**
         * Runs activity
         *
         * @param activity    from which AriaPaymentActivity will call for result
         * @param requestCode to return in result
         */
        void start(Activity activity, int requestCode);
    }

    /**
     * Class Initer implements interface {@link ActivityInitable} for run {@link AriaPaymentActivity}
     */
    private static final class Initer implements ActivityInitable {
        /**
         * Extra key of the {@link Bundle} passed into {@link AriaPaymentActivity}
         */
        public static final String BUNDLE_OPERATION_KEY = "bundle";
        /**
         * Filled through setBundle and sent unchanged as the "bundle" extra when start runs.
         */
        public Bundle bundle;

        /**
         * Starts {@link AriaPaymentActivity} for result with the stored {@link Bundle}
         */
        @Override
        public void start(Activity activity, int requestCode) {
            // The explicit Intent targets AriaPaymentActivity, and its result comes back to the
            // starting activity's onActivityResult with the same requestCode.
            Intent mIntent = new Intent(activity, AriaPaymentActivity.class);
            mIntent.putExtra(BUNDLE_OPERATION_KEY, bundle);
            activity.startActivityForResult(mIntent, requestCode);
        }

        /**
         * Sets {@link Bundle} to pass into {@link AriaPaymentActivity}
         *
         * @param bundle {@link Bundle} to pass into activity
         */
        void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }
    }
}
