/*
 * Runs a foreground Android service that takes requests from a cashbox protocol handler, runs each
 * one through the card terminal logic, and returns a typed response. On creation it loads the
 * saved cashbox settings. It then builds a cashbox for the configured protocol and a transport
 * controller, and starts the ECR through the AbstractLogic singleton when the settings apply. Each
 * request reaches execute or executeNotIntent through the listener set on the cashbox. These
 * methods bring the terminal activity forward, post the request's ECR command to AbstractLogic,
 * poll until a result is stored, and map that EcrData into a Response subclass. The command and
 * result slots in AbstractLogic are shared with the terminal side. Every change to the result
 * slot, and the clearing of the command after each request, happens under AbstractLogic's lock.
 */
package com.sdk.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.cashbox.AbstractCashbox;
import com.sdk.common.cashbox.asap.ASAPCashbox;
import com.sdk.common.cashbox.privat.PrivateCashbox;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.CardDataResponse;
import com.sdk.common.cashbox.response.ErrorReason;
import com.sdk.common.cashbox.response.ListDataResponse;
import com.sdk.common.cashbox.response.LogResponse;
import com.sdk.common.cashbox.response.ReadCardBankResponse;
import com.sdk.common.cashbox.response.ReconciliationResponse;
import com.sdk.common.cashbox.response.RefundResponse;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.cashbox.response.StatusResponse;
import com.sdk.common.cashbox.response.VoidResponse;
import com.sdk.common.cashbox.transport.AbstractTransport;
import com.sdk.common.cashbox.transport.TransportController;
import com.sdk.common.entities.EcrData;
import com.sdk.common.utils.DateTime;
import com.sdk.common.utils.FormatConverter;

import java.util.Date;

public class CashboxService extends Service {
    /**
     * Callback the cashbox calls for each request. updateCashbox binds it to execute or
     * executeNotIntent, so each call blocks until the terminal stores a result.
     */
    public interface CashboxListener {
        Response execute(Request request);
    }

    private static final String TAG = CashboxService.class.getCanonicalName();
    /**
     * Copied from AbstractLogic in onCreate. When true, finishActivity sends no broadcast and
     * execute leaves the activity reference in AbstractLogic in place.
     */
    public boolean isLauncher = false;

    /**
     * Intent extra keys read by onStartCommand to learn which app to bring back to the front after
     * a request.
     */
    private static final String CLIENT_APP_PACKAGE = "CLIENT_APP_PACKAGE";
    private static final String CLIENT_APP_PACKAGE_ACTIVITY = "CLIENT_APP_PACKAGE_ACTIVITY";
    /**
     * Any non-null serializable extra under this key makes onStartCommand reload the settings,
     * whatever its value.
     */
    public static final String CHECK_SETTINGS = "CHECK_SETTINGS";
    /**
     * Holds the application context set in onCreate; it stays null until the service has been
     * created once.
     */
    private static Context context;
    private TransportController transportController;
    /**
     * Replaced only when the configured protocol differs from the current one; its handler is
     * handed to the transport controller in initPosServer.
     */
    private AbstractCashbox cashbox;

    /**
     * Static, so the values outlive a single start. onStartCommand overwrites each one only when
     * the intent carries it, so a start without these extras keeps the earlier target.
     */
    public static String clientAppPackage = null;
    public static String clientAppPackageActivity = null;


    @Override
    public void onCreate() {
        super.onCreate();
        // Logger gets the application context here, before any other Logger.instance() call in
        // this class.
        Logger.instance(getApplicationContext());
        Logger.instance().i(TAG, "onCreate");
        isLauncher = AbstractLogic.getIsLauncher();
        CashboxService.setContext(getApplicationContext());
        // Android requires a service started with startForegroundService to call startForeground
        // within a short time, so this happens before the settings are read.
        startForeground();
        // The controller must exist before update, because initPosServer calls updateTransport and
        // getTransport on it.
        setTransportController(new TransportController());
        // When update returns false, the ECR is not started here; a later start carrying
        // CHECK_SETTINGS can retry the reload and init.
        if (!update()) {
            return;
        }
        initEcr();
    }

    private void startForeground() {


        // From API 34 a foreground service type is passed with the notification, and the
        // special-use type must also be declared for the service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            String channelId = getString(com.sdk.R.string.app_name_service); // Channel ID
            // The channel ID and name are both the service name string. Creating a channel whose
            // ID already exists does not add a second channel.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelId);
            notificationChannel.setSound(null, null); // Без звука
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder notificationBuilder =
                    new Notification.Builder(this, channelId)
                            .setContentTitle(getString(com.sdk.R.string.app_name_service))
                            .setContentText("TorroVik.POS");

            Notification notification = notificationBuilder.build();
            // startForeground needs a non-zero notification ID; both branches use the same one.
            startForeground(1313, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }

        // Notification channels exist only from API 26, so older devices skip this block and do
        // not enter the foreground. On API 34 and above this block also runs, after the typed call
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = getString(com.sdk.R.string.app_name_service); // Channel ID
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelId);
            notificationChannel.setSound(null, null); // Без звука
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder notificationBuilder =
                    new Notification.Builder(this, channelId)
                            .setContentTitle(getString(com.sdk.R.string.app_name_service))
                            .setContentText("TorroVik.POS");

            Notification notification = notificationBuilder.build();
            startForeground(1313, notification);
        }
    }

    /**
     * Initialises AbstractLogic with the application context and then calls startECR at once,
     * without waiting on the callback, whose two methods are both empty.
     */
    private void initEcr() {
        Logger.instance().i(TAG, "initEcr");
        AbstractLogic.getInstance().init(null, getApplicationContext(), true, new InitCallback() {
            @Override
            public void wasInit() {

            }

            @Override
            public void wasNotInit(Throwable onThrowable) {

            }
        });

        AbstractLogic.getInstance().startECR();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.instance().i(TAG, "onDestroy");
        AbstractLogic.getInstance().stopECR();

        if (transportController != null) {
            transportController.stop();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.instance().i(TAG, "onStartCommand");
        if (intent != null) {
            if (intent.getStringExtra(CLIENT_APP_PACKAGE) != null) {
                clientAppPackage = intent.getStringExtra(CLIENT_APP_PACKAGE);
            }
            if (intent.getStringExtra(CLIENT_APP_PACKAGE_ACTIVITY) != null) {
                clientAppPackageActivity = intent.getStringExtra(CLIENT_APP_PACKAGE_ACTIVITY);
            }

            if (intent.getSerializableExtra(CHECK_SETTINGS) != null) {
                if (update())
                    initEcr();
            }

        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Brings the terminal activity forward for a request. The boolean extra keyed by
     * CommonConfig.getStarFlagService() marks the start as coming from this service.
     */
    private void moveActivityToFront() {
        Intent openAppIntent = new Intent(this, CommonConfig.getClassActivity());
        openAppIntent.setAction(Intent.ACTION_MAIN);
        // A service context must add FLAG_ACTIVITY_NEW_TASK to start an activity, and SINGLE_TOP
        // reuses the activity if it is already on top.
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle bundleExtra = new Bundle();
        bundleExtra.putBoolean(CommonConfig.getStarFlagService(), true);
        openAppIntent.putExtras(bundleExtra);

        startActivity(openAppIntent);
    }

    /**
     * Asks the terminal activity to close through a local broadcast, which reaches only receivers
     * registered in this process. In launcher mode the activity stays open.
     */
    private void finishActivity() {
        Logger.instance().i(TAG, "finishActivity");
        if (isLauncher)
            return;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(new Intent(CommonConfig.getFinishActivityAction()));
    }

    /**
     * Returns the user to the app that sent the request. Nothing happens when no client package
     * has been recorded or the recorded package is empty.
     */
    private void moveClientAppToFront() {
        // Any exception from starting the activity is printed and swallowed, so execute still
        // returns its response.
        try {
            if (clientAppPackage != null && !clientAppPackage.isEmpty()) {
                if (clientAppPackageActivity != null && !clientAppPackageActivity.isEmpty()) {
                    Intent intent = new Intent();
                    // With both package and activity known, an explicit component is started
                    // without asking the package manager.
                    intent.setClassName(clientAppPackage, clientAppPackageActivity);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    getApplicationContext().startActivity(intent);
                } else {
                    // Without an activity name, the package's launcher intent is used; it is null
                    // when the package has no launchable activity.
                    Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(clientAppPackage);
                    if (intent != null) {
                        // Clearing the package leaves the intent's component to choose the
                        // activity.
                        intent.setPackage(null);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    }
                    getApplicationContext().startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when the communication type is INTENT. It shows the terminal screen and posts the
     * command, then waits for and maps the result. Afterwards it clears the shared state, closes
     * the terminal screen and returns the user to the client app, in that order.
     */
    private <T_RESPONSE extends Response> T_RESPONSE execute(Request request) {
        moveActivityToFront();

        // Clearing the result happens under the lock before the command is set, so the terminal
        // side never sees the new command next to an old result.
        AbstractLogic.getInstance().lock(() -> AbstractLogic.getInstance().setECRResult(null));
        AbstractLogic.getInstance().setECRCommand(request.getEcrCommand());
        Response response = transaction(request.getType());
        response.setOpCode(request.getOperationCode());
        // The command and result are cleared together in one locked step, so the next request
        // starts from empty slots.
        AbstractLogic.getInstance().lock(() -> {
            AbstractLogic.getInstance().setECRCommand(null);
            AbstractLogic.getInstance().setECRResult(null);
            if (!isLauncher)
                AbstractLogic.getInstance().setActivity(null);
        });
        // The terminal screen is asked to close before the client app is started, so the client
        // ends up in front.
        finishActivity();
        moveClientAppToFront();
        //noinspection unchecked
        return (T_RESPONSE) response;
    }

    /**
     * Used for every communication type other than INTENT. It follows the same command and result
     * steps as execute, but leaves the activity reference set, sends no finish broadcast and does
     * not switch apps.
     */
    private <T_RESPONSE extends Response> T_RESPONSE executeNotIntent(Request request) {
        moveActivityToFront();

        AbstractLogic.getInstance().lock(() -> AbstractLogic.getInstance().setECRResult(null));
        AbstractLogic.getInstance().setECRCommand(request.getEcrCommand());
        Response response = transaction(request.getType());
        response.setOpCode(request.getOperationCode());
        AbstractLogic.getInstance().lock(() -> {
            AbstractLogic.getInstance().setECRCommand(null);
            AbstractLogic.getInstance().setECRResult(null);
        });

        //noinspection unchecked
        return (T_RESPONSE) response;
    }

    /**
     * Blocks in waitEcrResult, then builds the Response subclass chosen by the request type from
     * the copied EcrData.
     */
    private Response transaction(final Request.TransactionType type) {
        // The caller clears the result before setting the command. Otherwise a result left over
        // from an earlier command would be returned at once as this command's answer.
        EcrData ecrData = waitEcrResult();
        Response response = null;
        // The local time is read once, after the result arrives, and each mapper that uses it
        // writes it as the external device date and time.
        long now = new Date().getTime();
        switch (type) {
            case SALE:
                response = getSaleResponse(ecrData, now);
                break;
            case VOID:
                response = getVoidResponse(ecrData, now);
                break;
            case REFUND:
                response = getRefundResponse(ecrData, now);
                break;
            case BALANCE:
                response = getBalanceResponse(ecrData, now);
                break;
            case RECONCILIATION:
                response = getReconciliationResponse(ecrData, now);
                break;
            case DATA_LIST:
                response = getDataListResponse(ecrData, now);
                break;
            case READ_CARD_BANK:
            // Discount card reads share the bank card mapper, so both carry only the hash and
            // track data.
            case READ_CARD_DISCOUNT:
                response = getReadCardBankResponse(ecrData, now);
                break;
            case LOG:
                response = getLogResponse(ecrData, now);
                break;
            case REPORT:
                response = getReportResponse(ecrData, now);
                break;
            // These two types return before the shared success and error fields below are set.
            // Their mappers set success themselves and add no error reason or message.
            case CARD_DATA:
                return getCardDataResponse(ecrData, now);
            case STATUS:
                return getStatusResponse(ecrData, now);
            // A type without a mapper returns null.
            default:
                return response;
        }
        // Applied to every type from SALE through REPORT. The error code passes through fromError,
        // and the raw message is kept alongside it.
        response.setSuccess(ecrData.isSuccess());
        response.setErrorReason(fromError(ecrData.getAriaErrCode()));
        response.setErrorMessage(ecrData.getAriaErrMessage());
        return response;
    }

    /**
     * Copies the string fields as they are. Currency, amount, entry mode and transaction code go
     * through FormatConverter.strToInt before being set as numbers.
     */
    private SaleResponse getSaleResponse(EcrData ecrData, long now) {
        SaleResponse saleResponse = new SaleResponse();
        saleResponse.setRespCode(ecrData.getRespCode());
        saleResponse.setPrintData(ecrData.getReceipt());
        saleResponse.setExtDeviceId(ecrData.getTid());
        saleResponse.setMerchantId(ecrData.getMid());
        saleResponse.setHostDateTime(ecrData.getHostTime());
        saleResponse.setPan(ecrData.getPanMasked());
        saleResponse.setUniqTrxNumber(ecrData.getInvoice());
        saleResponse.setTrxStatus(ecrData.getRespCodeDesc());
        saleResponse.setExpDate(ecrData.getExpDate());
        saleResponse.setAuthCode(ecrData.getApprovalCode());
        saleResponse.setCardHolderName(ecrData.getCardHolderName());
        saleResponse.setSignVerify(ecrData.getSignVerify());
        saleResponse.setRefNumber(ecrData.getRrn());
        saleResponse.setPaymentSystem(ecrData.getPaymentSystem());
        saleResponse.setAcquiringBank(ecrData.getAcquiringBank());
        saleResponse.setIssuerName(ecrData.getIssuerName());
        saleResponse.setCurrency(FormatConverter.strToInt(ecrData.getCurrency()));
        saleResponse.setAmount(FormatConverter.strToInt(ecrData.getAmount()));
        saleResponse.setReadType(FormatConverter.strToInt(ecrData.getEntryMode()));
        saleResponse.setOperationCode(FormatConverter.strToInt(ecrData.getTrxCode()));
        // Date and time are joined with one space, both taken from the same timestamp.
        saleResponse.setExtDeviceDateTime(DateTime.getDate(now) + " " + DateTime.getTime(now));

        return saleResponse;
    }

    /**
     * Covers fewer fields than a sale: there is no host time, masked PAN, entry mode or signature
     * flag, and the approval code goes to setApprovalCode.
     */
    private VoidResponse getVoidResponse(EcrData ecrData, long now) {
        VoidResponse voidResponse = new VoidResponse();
        voidResponse.setRespCode(ecrData.getRespCode());
        voidResponse.setPrintData(ecrData.getReceipt());
        voidResponse.setExtDeviceId(ecrData.getTid());
        voidResponse.setMerchantId(ecrData.getMid());
        voidResponse.setUniqTrxNumber(ecrData.getInvoice());
        voidResponse.setTrxStatus(ecrData.getRespCodeDesc());
        voidResponse.setCurrency(FormatConverter.strToInt(ecrData.getCurrency()));
        voidResponse.setAmount(FormatConverter.strToInt(ecrData.getAmount()));
        voidResponse.setOperationCode(FormatConverter.strToInt(ecrData.getTrxCode()));
        voidResponse.setExtDeviceDateTime(DateTime.getDate(now) + " " + DateTime.getTime(now));
        voidResponse.setExpDate(ecrData.getExpDate());
        voidResponse.setApprovalCode(ecrData.getApprovalCode());
        voidResponse.setCardHolderName(ecrData.getCardHolderName());
        voidResponse.setPaymentSystem(ecrData.getPaymentSystem());
        voidResponse.setIssuerName(ecrData.getIssuerName());
        voidResponse.setRefNumber(ecrData.getRrn());
        voidResponse.setAcquiringBank(ecrData.getAcquiringBank());
        return voidResponse;
    }

    /**
     * The same field set as a void, except that no reference number is copied.
     */
    private RefundResponse getRefundResponse(EcrData ecrData, long now) {
        RefundResponse refundResponse = new RefundResponse();
        refundResponse.setRespCode(ecrData.getRespCode());
        refundResponse.setPrintData(ecrData.getReceipt());
        refundResponse.setExtDeviceId(ecrData.getTid());
        refundResponse.setMerchantId(ecrData.getMid());
        refundResponse.setUniqTrxNumber(ecrData.getInvoice());
        refundResponse.setTrxStatus(ecrData.getRespCodeDesc());
        refundResponse.setCurrency(FormatConverter.strToInt(ecrData.getCurrency()));
        refundResponse.setAmount(FormatConverter.strToInt(ecrData.getAmount()));
        refundResponse.setOperationCode(FormatConverter.strToInt(ecrData.getTrxCode()));
        refundResponse.setExtDeviceDateTime(DateTime.getDate(now) + " " + DateTime.getTime(now));
        refundResponse.setExpDate(ecrData.getExpDate());
        refundResponse.setApprovalCode(ecrData.getApprovalCode());
        refundResponse.setCardHolderName(ecrData.getCardHolderName());
        refundResponse.setPaymentSystem(ecrData.getPaymentSystem());
        refundResponse.setIssuerName(ecrData.getIssuerName());
        refundResponse.setAcquiringBank(ecrData.getAcquiringBank());
        return refundResponse;
    }

    /**
     * Carries no terminal, merchant or invoice identifiers, only the amount with its currency and
     * the receipt.
     */
    private BalanceResponse getBalanceResponse(EcrData ecrData, long now) {
        BalanceResponse balanceResponse = new BalanceResponse();
        balanceResponse.setRespCode(ecrData.getRespCode());
        balanceResponse.setPrintData(ecrData.getReceipt());
        balanceResponse.setTrxStatus(ecrData.getRespCodeDesc());
        balanceResponse.setCurrency(FormatConverter.strToInt(ecrData.getCurrency()));
        balanceResponse.setAmount(FormatConverter.strToInt(ecrData.getAmount()));
        balanceResponse.setOperationCode(FormatConverter.strToInt(ecrData.getTrxCode()));
        balanceResponse.setExtDeviceDateTime(DateTime.getDate(now) + " " + DateTime.getTime(now));
        balanceResponse.setPaymentSystem(ecrData.getPaymentSystem());
        return balanceResponse;
    }

    /**
     * Carries no amount or currency, only the identifiers, receipt and status.
     */
    private ReconciliationResponse getReconciliationResponse(EcrData ecrData, long now) {
        ReconciliationResponse reconciliationResponse = new ReconciliationResponse();
        reconciliationResponse.setRespCode(ecrData.getRespCode());
        reconciliationResponse.setPrintData(ecrData.getReceipt());
        reconciliationResponse.setExtDeviceId(ecrData.getTid());
        reconciliationResponse.setMerchantId(ecrData.getMid());
        reconciliationResponse.setUniqTrxNumber(ecrData.getInvoice());
        reconciliationResponse.setTrxStatus(ecrData.getRespCodeDesc());
        reconciliationResponse.setOperationCode(FormatConverter.strToInt(ecrData.getTrxCode()));
        reconciliationResponse.setExtDeviceDateTime(DateTime.getDate(now) + " " + DateTime.getTime(now));
        reconciliationResponse.setPaymentSystem(ecrData.getPaymentSystem());
        return reconciliationResponse;
    }

    /**
     * Carries only the list data; transaction adds the success and error fields.
     */
    private Response getDataListResponse(EcrData ecrData, long now) {
        ListDataResponse data = new ListDataResponse();
        data.setData(ecrData.getListData());
        return data;
    }

    /**
     * Carries the hash and the three track strings, nothing else.
     */
    private Response getReadCardBankResponse(EcrData ecrData, long now) {
        ReadCardBankResponse readCardBankResponse = new ReadCardBankResponse();
        readCardBankResponse.setHash(ecrData.getHash());
        readCardBankResponse.setTrack1(ecrData.getTrack1());
        readCardBankResponse.setTrack2(ecrData.getTrack2());
        readCardBankResponse.setTrack3(ecrData.getTrack3());
        return readCardBankResponse;
    }

    private Response getReportResponse(EcrData ecrData, long now) {
        ReportResponse reportResponse = new ReportResponse();
        reportResponse.setPrintData(ecrData.getReceipt());
        reportResponse.setUniqTrxNumber(ecrData.getInvoice());
        reportResponse.setTrxStatus(ecrData.getRespCodeDesc());
        // Integer.parseInt is used here, unlike the other numeric fields, so the command mode must
        // be a decimal integer string or a NumberFormatException is thrown.
        reportResponse.setCommandMode(Integer.parseInt(ecrData.getCommandMode()));
        return reportResponse;
    }

    private Response getLogResponse(EcrData ecrData, long now) {
        LogResponse logResponse = new LogResponse();

        logResponse.setRespCode(ecrData.getRespCode());
        logResponse.setPrintData(ecrData.getReceipt());
        logResponse.setExtDeviceId(ecrData.getTid());
        logResponse.setMerchantId(ecrData.getMid());
        logResponse.setHostDateTime(ecrData.getHostTime());
        logResponse.setPan(ecrData.getPanMasked());
        logResponse.setUniqTrxNumber(ecrData.getInvoice());
        logResponse.setTrxStatus(ecrData.getRespCodeDesc());
        logResponse.setAuthCode(ecrData.getApprovalCode());
        logResponse.setRefNumber(ecrData.getRrn());
        logResponse.setAcquiringBank(ecrData.getAcquiringBank());
        logResponse.setCurrency(FormatConverter.strToInt(ecrData.getCurrency()));
        logResponse.setAmount(FormatConverter.strToInt(ecrData.getAmount()));
        logResponse.setReadType(FormatConverter.strToInt(ecrData.getEntryMode()));
        logResponse.setExtDeviceDateTime(DateTime.getDate(now) + " " + DateTime.getTime(now));

        return logResponse;
    }

    /**
     * The transaction status comes from the error code, not from the response code description as
     * in the other mappers.
     */
    private Response getCardDataResponse(EcrData ecrData, long now) {
        CardDataResponse asapResponse = new CardDataResponse();
        asapResponse.setSuccess(ecrData.isSuccess());
        asapResponse.setPan(ecrData.getPanMasked());
        asapResponse.setRespCode(ecrData.getRespCode());
        asapResponse.setUniqTrxNumber(ecrData.getInvoice());
        asapResponse.setTrxStatus(ecrData.getAriaErrCode());
        asapResponse.setAmount(FormatConverter.strToInt(ecrData.getAmount()));
        asapResponse.setCurrency(FormatConverter.strToInt(ecrData.getCurrency()));
        asapResponse.setReadType(FormatConverter.strToInt(ecrData.getEntryMode()));
        asapResponse.setPanHash(ecrData.getHash());

        return asapResponse;
    }

    /**
     * Only the response code, its description, the receipt and the success flag are copied.
     */
    private Response getStatusResponse(EcrData ecrData, long now) {
        StatusResponse asapResponse = new StatusResponse();
        asapResponse.setRespCode(ecrData.getRespCode());
        asapResponse.setTrxStatus(ecrData.getRespCodeDesc());
        asapResponse.setPrintData(ecrData.getReceipt());
        asapResponse.setSuccess(ecrData.isSuccess());
        return asapResponse;
    }

    /**
     * Polls AbstractLogic every 50 ms with no time limit. Inside the lock it returns a new EcrData
     * built from the stored result, so the caller gets its own instance.
     */
    private EcrData waitEcrResult() {
        while (true) {
            EcrData ecrData = AbstractLogic.getInstance().lockWithResult(() -> {
                EcrData result = AbstractLogic.getInstance().getECRResult();
                if (result != null) {
                    return new EcrData(result);
                } else {
                    return null;
                }
            });

            if (ecrData != null) {
                return ecrData;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling goes on.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Maps the terminal error code string. For example, "2000001" gives REFUSED_BY_HOST, "0" gives
     * NO_ERROR, and null or any other unlisted code gives REFUSED_BY_TERMINAL.
     */
    private ErrorReason fromError(String error) {
        if ("2000".equals(error)) {
            return ErrorReason.CANCELLED_BY_USER_OR_USER_TIMEOUT;
        } else if ("2000001".equals(error)) {
            return ErrorReason.REFUSED_BY_HOST;
        } else if ("0".equals(error)) {
            return ErrorReason.NO_ERROR;
        } else
            return ErrorReason.REFUSED_BY_TERMINAL;

    }

    /**
     * Returns true only when a new cashbox is built. Missing settings, a null protocol, or a
     * protocol the current cashbox already uses return false; for example, an ASAP setting with an
     * ASAP cashbox in place returns false and keeps the existing object.
     */
    private boolean updateCashbox(CashboxSettings cashboxSettings) {
        if (cashboxSettings == null || cashboxSettings.getEcrSettings() == null) {
            return false;
        }

        CashboxSettings.ECRSettings.Protocol protocol = cashboxSettings.getEcrSettings().getCashRegisterProtocol();
        if (protocol != null && (cashbox == null || cashbox.getProtocol() != protocol)) {
            switch (protocol) {
                case ASAP:
                    cashbox = new ASAPCashbox();
                    break;
                case PRIVAT:
                    cashbox = new PrivateCashbox();
                    break;
                default:
                    Logger.instance().e(TAG, "Failed to init cashbox, unknown protocol");
                    break;
            }

            if (cashbox == null) {
                Logger.instance().e(TAG, "Failed to init cashbox");
                return false;
            }

            // INTENT communication binds the listener to execute, which switches screens between
            // apps; any other type binds it to executeNotIntent.
            if (cashboxSettings.getEcrSettings().getCommunicationType() == CashboxSettings.ECRSettings.CommunicationType.INTENT) {
                cashbox.setCashboxListener(this::execute);
            } else {
                cashbox.setCashboxListener(this::executeNotIntent);
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the result of initPosServer; onCreate and onStartCommand start the ECR only when it
     * is true.
     */
    private boolean update() {
        return initPosServer();
    }

    private boolean initPosServer() {
        CashboxSettings cashboxSettings = CashboxSettingsPreferences.getCashboxSettings(getApplicationContext());
        // The print-cheque flag is applied before the cashbox and transport are updated, even when
        // this method later returns false.
        if (cashboxSettings.getEcrSettings() != null)
            AbstractLogic.getInstance().setPrintChequeOnTerminal(cashboxSettings.getEcrSettings().isPrintChequeOnTerminal());

        boolean ucb = updateCashbox(cashboxSettings);
        // The transport is updated whether or not the cashbox changed, so both checks always run.
        boolean ut = transportController.updateTransport(cashboxSettings, getApplicationContext());
        AbstractTransport transport = transportController.getTransport();

        // The cashbox handler is handed to the transport whenever either one changed, so a new
        // transport still gets the existing cashbox's handler.
        if (ucb || ut) {
            if (cashbox != null) {
                transportController.setCashboxHandler(cashbox.getCashboxHandler());
            }
        }

        // Returns true when both changed, or when there is no transport at all. For example, a new
        // cashbox on an unchanged, non-null transport gives true && false, which is false, so the
        // ECR is not restarted.
        if (ucb
                && ut
                || transport == null)
            return true;
        else
            return false;
    }

    /**
     * Static, so every instance and any caller share the last context set; onCreate stores the
     * application context.
     */
    public static void setContext(final Context context) {
        CashboxService.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public void setTransportController(final TransportController transportController) {
        this.transportController = transportController;
    }

    public TransportController getTransportController() {
        return transportController;
    }

}
