/*
 * Hosts a single payment-terminal operation and hands its outcome back to the calling activity.
 * Callers build an Initable with one of the static init factories, which puts the operation's
 * parameters in a bundle under the "bundle" extra. On first creation, an activity started by the
 * cash-register service only waits for that service's finish broadcast. Otherwise a task on the
 * shared pool turns the bundle into a request and response pair, checks onboarding, runs the
 * request through ASAPClient, and always ends with RESULT_OK and the response flattened into a
 * bundle. The worker thread shows forms through showFragment, which drops them while the
 * activityStopped flag set in onStop is true; onResume and onStop also resume and stop
 * PaymentLogic.
 */
package com.sdk.pos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrovik.asap.client.ASAPClient;
import com.torrovik.asap.client.exception.OtherRequestInProgressException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.ErrorReason;
import com.torrovik.asap.protocol.response.LogResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.ReportResponse;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.VoidResponse;
import com.torrovik.utils.logger.Logger;
import com.sdk.R;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.fragment.TerminalFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * <p>
 * <p>Содержит в себе ядро SDK,  управляет процессом проведения транзакции</p>
 * <b>Состояния:</b><i><ul> <b>void onResume()</b><li>перевод экрана из background в foreground,
 * также вызывается при запуске активити.
 * <li><b>void onStop()</b><li>перевод экрана из foreground в background
 */
public class AriaPaymentActivity extends AppCompatActivity {

    private static final String TAG = AriaPaymentActivity.class.getCanonicalName();

    /**
     * Tag given to every fragment committed by showFragment, so getCurrentFragment can look the
     * current one up.
     */
    private static final String ROOT_FRAGMENT = "ROOT_FRAGMENT";


    /**
     * A static cached pool shared by all instances; each first-time onCreate of a merchant's start
     * submits exactly one task.
     */
    private static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    /**
     * Static, so a successful onboarding check is cached for every later instance in the process.
     * A failed check leaves it false, so the next operation checks again.
     */
    public static boolean isServerCertificatesChecked = false;

    /**
     * Set only when the cash-register service started this activity: its finish action closes it.
     */
    private BroadcastReceiver finishReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation from saved state no layout is set and no request is submitted; only the
        // first creation runs the operation. Rotation and resizing don't recreate it: the manifest
        // lists them in configChanges.
        if (savedInstanceState != null) {
            Logger.instance().d(TAG, "ON_CREATE!!!!!! savedInstanceState != null");
        } else {
            Logger.instance().d(TAG, "ON_CREATE!!!!!! savedInstanceState == null");

            setContentView(R.layout.sdk_activity_main);
            AbstractLogic.getInstance().setActivity(this);

            // show init screen
            showFragment(TerminalFragment.getInstance(String.valueOf(104), null));
            // Started by the cash-register service: the service runs the operation, so this
            // activity only hosts the command loop's forms, and the service's finish action
            // closes it.
            if (getIntent().getBooleanExtra(CommonConfig.getStarFlagService(), false)) {
                finishReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        finish();
                    }
                };
                // Registered with the local broadcast manager only on this path, and unregistered
                // in onDestroy when finishReceiver is non-null.
                LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                        new IntentFilter(CommonConfig.getFinishActivityAction()));
                // Leaving here submits no task, so this activity never calls setResult itself.
                return;
            }
            // Runs off the UI thread, so showInfoForm may sleep here while showFragment posts the
            // forms to the UI thread.
            executor.submit(() -> {
                // Both are filled in step by step, and the finally block reports whatever has been
                // reached when an exception is thrown.
                AriaPaymentSDK.Operation operation = null;
                Intent resultIntent = new Intent();

                Request req = null;
                Response res = null;
                // Holds the response type that ASAPClient should produce, chosen by the same
                // switch case as the request.
                Class<? extends Response> resClass = null;
                try {
                    if (AriaPaymentActivity.this.getIntent().getExtras() == null) {
                        throw new Exception("Bad request. No extras");
                    }

                    Bundle b = AriaPaymentActivity.this.getIntent().getExtras().getBundle("bundle");
                    if (b == null) {
                        throw new Exception("Bad request. Empty operation bundle");
                    }

                    // Takes the name written by an init factory; for example, initSale stores
                    // SALE.name(), so "SALE" is looked up here.
                    operation = AriaPaymentSDK.Operation.lookup(b.getString("operation"));
                    if (operation == null) {
                        throw new Exception("Bad request. Lookup operation is failed");
                    }

                    // Each case reads the keys its init factory wrote. Missing amount or currency
                    // read as 0, a missing token as null, and a missing receipt or trxNumber as
                    // null. The response is built from the request up front, so setError has an
                    // object to mark if a later step fails. For example, initSale(1500, 643, t)
                    // gives SaleRequest(1500, 643, t).
                    switch (operation) {
                        case SALE:
                            resClass = SaleResponse.class;
                            req = new SaleRequest(b.getLong("amount", 0), b.getInt("currency", 0), b.getString("token", null));
                            res = new SaleResponse((SaleRequest) req);
                            break;

                        case VOID:
                            resClass = VoidResponse.class;
                            req = new VoidRequest(b.getLong("amount", 0), b.getInt("currency", 0), b.getString("receipt"), b.getString("token", null));
                            res = new VoidResponse((VoidRequest) req);
                            break;

                        case REFUND:
                            resClass = RefundResponse.class;
                            req = new RefundRequest(b.getLong("amount", 0), b.getInt("currency", 0), b.getString("receipt"), b.getString("token", null));
                            res = new RefundResponse((RefundRequest) req);
                            break;

                        case BALANCE:
                            resClass = BalanceResponse.class;
                            req = new BalanceRequest(b.getInt("currency", 0), b.getString("token", null));
                            res = new BalanceResponse((BalanceRequest) req);
                            break;

                        case RECONCILIATION:
                            resClass = ReconciliationResponse.class;
                            req = new ReconciliationRequest(b.getString("token", null));
                            res = new ReconciliationResponse((ReconciliationRequest) req);
                            break;

                        case LOG:
                            resClass = LogResponse.class;
                            req = new LogRequest(b.getString("trxNumber"));
                            res = new LogResponse((LogRequest) req);
                            break;

                        case REPORT:
                            resClass = ReportResponse.class;
                            req = new ReportRequest(b.getInt("commandMode"), b.getString("trxNumber"));
                            res = new ReportResponse((ReportRequest) req);
                            break;
                    }

                    // Checked once the response exists, so a refusal reaches the caller in it.
                    checkServerCertificates();

                    // On success the pre-built response is replaced. If execute throws, res keeps
                    // the pre-built one and the catch marks it failed.
                    res = ASAPClient.getInstance().execute(getApplicationContext(), req, resClass);
                } catch (Exception ex) {
                    // Turns the exception into a user message. A request-in-progress exception and
                    // the exact text "Certificate expired" get translated strings. Any other
                    // exception keeps its raw message; for example, the onboarding failure shows
                    // "Invalid certificates. Do onboarding at first".
                    String message = ex.getMessage();
                    String stack = "";
                    if (ex instanceof OtherRequestInProgressException) {
                        message = Translator.getInstance().get("OPERATION_IN_PROGRESS");
                    } else if ("Certificate expired".equals(message)) {
                        message = Translator.getInstance().get("CERT_EXPIRE_MSG");
                    } else if (!(ex instanceof ASAPException)) {
                        stack = Log.getStackTraceString(ex);
                    }

                    setError(res, message);
                    // Blocks this worker for 5 seconds so the message stays on screen before
                    // finally calls finish().
                    showInfoForm(message, 5000);
                    Logger.instance().w(TAG, String
                            .format("Get exception while proccess operation: %s\n%s", message, stack));
                } finally {
                    // If the failure happened before the switch (no extras, unknown operation),
                    // res is still null and the intent carries no "response".
                    if (res != null) {
                        resultIntent.putExtra("response", responseToBundle(res));
                    }
                    // Null when the extras, the bundle or the operation lookup was missing.
                    resultIntent.putExtra("operation", operation);

                    // RESULT_OK is sent even on failure, so the caller has to read "success" and
                    // "errorReason" in the response bundle, or notice that "response" is absent.
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });

        }

    }


    /**
     * Uses this activity as the context for the onboarding check. The check runs only while the
     * static flag is false, success is stored in that flag, and a failure throws to abort the
     * operation.
     */
    private void checkServerCertificates() throws Exception {
        if (!isServerCertificatesChecked) {
            isServerCertificatesChecked = AriaPaymentSDK.getInstance().checkOnboarding(this);
            if (!isServerCertificatesChecked) {
                throw new Exception("Invalid certificates. Do onboarding at first");
            }
        }
    }


    /**
     * Every failure is reported with the same OTHER_ERROR reason; the message text is shown and
     * logged but not stored in the response.
     */
    private void setError(Response res, String errorMessage) {
        if (res == null) {
            return;
        }
        res.setSuccess(false);
        res.setErrorReason(ErrorReason.OTHER_ERROR);
    }

    // Переопределенный метод вызываемый, когда Activity может уничтожиться.
    // Когда это происходит, мы можем сохранить наше состояние, переопределив этот метод
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        Logger.instance().d(TAG, "onSaveInstanceState!!!!!! onSaveInstanceState");

    }

    @Override
    public void onBackPressed() {
        // Back presses never close the activity directly; PaymentLogic decides what happens.
        appBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.instance().d(TAG, "onDestroy!!!!!! onDestroy");
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        }

    }


    /**
     * Returned by the init factories. start launches the activity for a result, which the caller
     * receives with the requestCode it passed.
     */
    public interface Initable {
        void start(Activity activityContext, int requestCode);
    }

    /**
     * Wraps the operation bundle under the "bundle" key, which is the exact key onCreate reads
     * with getBundle.
     */
    private static final class Initer implements Initable {
        public static final String BUNDLE_OPERATION_KEY = "bundle";

        public Bundle bundle;

        @Override
        public void start(Activity activityContext, int requestCode) {
            Intent start = new Intent(activityContext, AriaPaymentActivity.class);
            start.putExtra(BUNDLE_OPERATION_KEY, bundle);
            activityContext.startActivityForResult(start, requestCode);
        }

        void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    /**
     * Every key written here must match the ones the SALE case reads in onCreate. The same holds
     * for VOID and REFUND below, which also carry the receipt number.
     */
    public static Initable initSale(long amount, int currency, String merchantInfoToken) {
        Initer initable = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.SALE.name());
        bundle.putLong("amount", amount);
        bundle.putInt("currency", currency);

        bundle.putString("token", merchantInfoToken);
        initable.setBundle(bundle);
        return initable;
    }

    public static Initable initVoid(long amount, int currency, String rn, String merchantInfoToken) {
        Initer initable = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.VOID.name());
        bundle.putLong("amount", amount);
        bundle.putInt("currency", currency);
        bundle.putString("receipt", rn);

        bundle.putString("token", merchantInfoToken);
        initable.setBundle(bundle);
        return initable;
    }

    public static Initable initRefund(long amount, int currency, String rn, String merchantInfoToken) {
        Initer initable = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.REFUND.name());
        bundle.putLong("amount", amount);
        bundle.putInt("currency", currency);
        bundle.putString("receipt", rn);

        bundle.putString("token", merchantInfoToken);
        initable.setBundle(bundle);
        return initable;
    }

    /**
     * Balance needs no amount, only currency and token.
     */
    public static Initable initBalance(int currency, String merchantInfoToken) {
        Initer initable = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.BALANCE.name());
        bundle.putInt("currency", currency);
        bundle.putString("token", merchantInfoToken);
        initable.setBundle(bundle);
        return initable;
    }

    /**
     * Reconciliation carries only the token.
     */
    public static Initable initReconciliation(String merchantInfoToken) {
        Initer initable = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.RECONCILIATION.name());
        bundle.putString("token", merchantInfoToken);
        initable.setBundle(bundle);
        return initable;
    }

    /**
     * Log and report carry no token; their transaction number goes under "trxNumber".
     */
    public static Initable initLog(String rnum) {
        Initer initable = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.LOG.name());
        bundle.putString("trxNumber", rnum);
        initable.setBundle(bundle);
        return initable;
    }

    /**
     * commandMode is read with getInt, so an absent value would reach ReportRequest as 0.
     */
    public static Initable initReport(String rnum, int commandMode) {
        Initer initable = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.REPORT.name());
        bundle.putString("trxNumber", rnum);
        bundle.putInt("commandMode", commandMode);
        initable.setBundle(bundle);
        return initable;
    }

    /**
     * Volatile because onResume and onStop write it on the UI thread while the operation's worker
     * thread reads it in showFragment.
     */
    private volatile boolean activityStopped = false;

    /**
     * A method for transiting between fragments
     *
     * @param fragment - fragment to show
     */
    public void showFragment(final Fragment fragment) {
        // Checked on the calling thread before posting and again on the UI thread. A dropped
        // fragment is not shown again on resume, and committing after state is saved would throw.
        if (activityStopped) {
            return;
        }
        // When already on the UI thread, runOnUiThread runs the block immediately instead of
        // posting it.
        runOnUiThread(() -> {
            if (activityStopped || getSupportFragmentManager().isStateSaved()) {
                return;
            }
            // replace removes whatever fragment the container held, so only one form is attached
            // at a time; the same alpha animations run on enter, exit and back-stack pops.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out,
                            R.anim.alpha_in, R.anim.alpha_out)
                    .replace(R.id.container_layout, fragment, ROOT_FRAGMENT)
                    .commit();
        });
    }

    /**
     * Disable/Enable screenshot for current activity according to isEnable parameter
     *
     * @param isEnable - allow/disable screenshot
     */
    void changeScreenshotEnable(boolean isEnable) {
        // Window flags are changed on the UI thread, so this may be called from the worker thread.
        // FLAG_SECURE blocks screenshots while it is set.
        runOnUiThread(() -> {
            if (isEnable) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so PaymentLogic is resumed on the first launch too.
        appForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.instance().d(TAG, "activityStopped is " + activityStopped);
        // Marked stopped in onStop, not onPause, so forms keep being shown while the activity is
        // only partly hidden.
        appBackground();
    }

    /**
     * Null until the first showFragment transaction has been committed.
     */
    Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag(ROOT_FRAGMENT);
    }

    private void appBackPressed() {
        PaymentLogic.getInstance().backPressed();
    }

    private void appBackground() {
        Logger.instance().d(TAG, "activityStopped is true");
        activityStopped = true;
        PaymentLogic.getInstance().stop();
    }

    private void appForeground() {
        Logger.instance().d(TAG, "activityStopped is false");
        activityStopped = false;
        PaymentLogic.getInstance().resume();
    }

    /**
     * Flattens the response's serialized fields into a bundle. STR and B64 fields go in as
     * strings. INT fields go in as a long when their code is 0 and as an int otherwise; for
     * example, code 0 with data "1500" gives putLong(name, 1500L). Fields in any other format are
     * dropped.
     */
    private Bundle responseToBundle(Response res) {
        Bundle ret = new Bundle();
        FieldsSerializer fieldsSerializer = new FieldsSerializer();

        try {
            List<Body.Field_V2> fields = fieldsSerializer.serialize(res);
            for (int i = 0; i < fields.size(); ++i) {
                Body.Field_V2 field = fields.get(i);

                if (field.getFormat() == Format.STR) {
                    ret.putString(field.getName(), field.getData());
                } else if (field.getFormat() == Format.INT) {
                    if (field.getCode() == 0) {
                        ret.putLong(field.getName(), Long.parseLong(field.getData()));
                    } else {
                        ret.putInt(field.getName(), Integer.parseInt(field.getData()));
                    }
                } else if (field.getFormat() == Format.B64) {
                    ret.putString(field.getName(), field.getData());
                }
            }
        } catch (ASAPException e) {
            e.printStackTrace();
        }

        // Written last, so these two keys override any serialized field with the same name, and
        // they are present even when serialization failed.
        ret.putBoolean("success", res.isSuccess());
        ret.putInt("errorReason", res.getErrorReason().value);
        return ret;
    }

    /**
     * Shows the "cert_expire" layout with its "cert_expire_msg" control set to the message, then
     * sleeps the calling thread. It must run off the UI thread, or the UI would freeze for the
     * whole timeout.
     */
    private void showInfoForm(final String message, long hideTimeoutMs) {
        final String LAYOUT_CERT_EXPIRE = "cert_expire";
        ArrayList<Option> options = new ArrayList<Option>() {
            {
                add(new Option() {
                    {
                        setControlId("cert_expire_msg");
                        setParams(new ArrayList<Option.Params>() {
                            {
                                add(new Option.Params() {
                                    {
                                        setParamId("CERT_EXPIRE");
                                        setValue(message);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        };
        Fragment fragment = TerminalFragment.getInstance(LAYOUT_CERT_EXPIRE, options);
        // The sleep runs even when showFragment dropped the form because the activity is stopped.
        this.showFragment(fragment);
        try {
            // An interrupt only shortens the wait; the caller carries on as if the timeout had
            // passed.
            Thread.sleep(hideTimeoutMs);
        } catch (InterruptedException ignore) {
        }
    }
}
