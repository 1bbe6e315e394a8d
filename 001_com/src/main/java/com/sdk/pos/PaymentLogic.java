/*
 * Lazily created singleton that drives the payment terminal and shows its forms. `setConfig` must
 * come before `init`, because `init` and the reload methods read the static `config` without a
 * null check. `init` copies `SDKConfig` into `CommonConfig` and starts the terminal layer; once
 * that succeeds it loads native code, sets remote key loading, prepares the database and assets,
 * and points the command, streaming and CA services at their servers. Forms are shown on the
 * activity, which is held through a weak reference. The blocking `showForm` waits on a
 * `CountDownLatch` that `setResult` releases, and `stop`, `stopECR` and `backPressed` post a
 * user-cancel result through `setResult` to end such a wait. `startECR`, `resume`, `stop` and
 * `stopECR` move the `RUNNING`/`STOPPED` state and start or stop the `CommandsLogicTask`.
 */
package com.sdk.pos;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.AddressType;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.Files;
import com.torrovik.common.Preferences;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.IncorrectAddressException;
import com.torrovik.common.preferences.EncryptPreferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.R;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommandsLogicTask;
import com.sdk.common.CommonConfig;
import com.sdk.common.LocationInfo;
import com.sdk.common.Translator;
import com.sdk.common.entities.EcrData;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.rkl.BCRemoteKeyLoading;
import com.sdk.common.rkl.KeyStoreEncrypter;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.services.StreamingService;
import com.sdk.common.services.aria.AriaDatabaseService;
import com.sdk.common.services.aria.CertificationAuthorityService;
import com.sdk.common.services.aria.CommandsFactory;
import com.sdk.common.services.aria.PosCommandsService;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.fragment.TerminalFragment;
import com.sdk.common.utils.AssetsUtils;
import com.sdk.common.utils.database.preferences.AppPreferences;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class work with commands between {@link AriaPaymentActivity} and {@link CommandsFactory}
 * Using singleton pattern
 */
class PaymentLogic extends AbstractLogic {

    private static final String TAG = PaymentLogic.class.getCanonicalName();
    /**
     * Static, so every instance shares it; it is set by `setConfig` and read by `init`,
     * `reloadCommandSteamService` and `reloadCAService`.
     */
    private static SDKConfig config;
    /**
     * Monitor used only while creating the singleton in `getInstance`.
     */
    private static final Object instanceLock = new Object();

    /**
     * Last result delivered by a form; it is read and written only under `resultLock`, because
     * `setResult` and `showForm` run on different threads.
     */
    private FormResult formResult;

    private final Object resultLock = new Object();

    /**
     * Created by `startECR` or `resume`, and stopped by `stop` or `stopECR`.
     */
    private CommandsLogicTask commandsLogicTask;
    private Context context;
    /**
     * Set by `startECR` and also by the non-ECR branch of `resume`, and cleared only by `stopECR`;
     * it chooses the branch taken in `stop` and `resume`.
     */
    private boolean isECREnabled;
    private boolean printChequeOnTerminal = true;
    private EcrData ecrResult;
    /**
     * Null until the first `addReceipt`; pieces are appended with no separator.
     */
    private StringBuilder receipt;
    private EcrCommand ecrCommand;
    /**
     * Reentrant, so a callback run by `lock` or `lockWithResult` may take the lock again on the
     * same thread without blocking.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Weak, so this singleton does not keep a finished activity alive; every use checks `get()`
     * for null.
     */
    private WeakReference<AriaPaymentActivity> activity;
    private LocationInfo locationInfo;
    /**
     * A fresh latch with count 1 is created for each form; `setResult` counts it down to release a
     * waiting `showForm`.
     */
    private CountDownLatch resultWaiter;
    /**
     * Every `showForm` variant writes it, and `resume` resets it so the next form is not taken for
     * a repeat.
     */
    private int currentFragmentId = -1; // -1 is non-existent form id

    /**
     * Called once, inside the terminal's `wasInit` callback, before any service is set up.
     */
    protected static native void InitNative(Context app);

    /**
     * Double-checked creation: the unlocked read skips the monitor once `ourInstance` exists, and
     * the second read inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static AbstractLogic getInstance() {
        AbstractLogic result = ourInstance;
        if (result == null) {
            synchronized (instanceLock) {
                result = ourInstance;
                if (result == null) {
                    ourInstance = result = new PaymentLogic();
                }
            }
        }
        return result;
    }

    @Override
    public boolean format(Context context) {
        return RKLUtils.format(context);
    }

    @Override
    public boolean isECR() {
        return isECREnabled;
    }

    @Override
    public boolean isPrintChequeOnTerminal() {
        return printChequeOnTerminal;
    }

    @Override
    public void setPrintChequeOnTerminal(boolean printChequeOnTerminal) {
        this.printChequeOnTerminal = printChequeOnTerminal;
    }

    @Override
    public void setECRCommand(EcrCommand ecrCommand) {
        this.ecrCommand = ecrCommand;
    }

    @Override
    public EcrCommand getEcrCommand() {
        return ecrCommand;
    }

    @Override
    public boolean openAllCameras() {
        return false;
    }

    @Override
    public void closeAllCameras() {

    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * The interceptors of all three services are refreshed first, then each service is
     * reinitialized with the stored `context`, so `init` or `setContext` must already have set it.
     */
    @Override
    public void updateRemoteService() {
        CertificationAuthorityService.INSTANCE.updateInterceptors();
        PosCommandsService.INSTANCE.updateInterceptors();
        StreamingService.INSTANCE.updateInterceptors();
        CertificationAuthorityService.INSTANCE.reinit(context);
        PosCommandsService.INSTANCE.reinit(context);
        StreamingService.INSTANCE.reinit(context);
    }

    @Override
    public EcrData getECRResult() {
        return ecrResult;
    }

    @Override
    public void setECRResult(EcrData ecrResult) {
        this.ecrResult = ecrResult;
    }

    /**
     * The builder is created on first use; after that each call appends to the same text until
     * `clearReceipt`.
     */
    @Override
    public void addReceipt(String receipt) {
        if (this.receipt == null)
            this.receipt = new StringBuilder();
        this.receipt.append(receipt);
    }

    @Override
    public String getReceipt() {
        // An empty string is returned before any receipt text was added.
        if (receipt != null)
            return receipt.toString();
        return "";
    }

    @Override
    public void setActivity(Activity activity) {
        // The cast means any activity other than an `AriaPaymentActivity` throws
        // `ClassCastException`; a running task is also given the new activity so it stops using
        // the old one.
        this.activity = new WeakReference<>((AriaPaymentActivity) activity);
        if (commandsLogicTask != null) {
            commandsLogicTask.setActivity(activity);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setResult(FormResult formResult) {
        // The result is stored before the latch is released, so a thread woken in `showForm` reads
        // the new value; counting down a latch already at zero has no effect.
        synchronized (resultLock) {
            this.formResult = formResult;
        }
        if (resultWaiter != null) {
            resultWaiter.countDown();
        }
    }

    @Override
    public FormResult getResult() {
        synchronized (resultLock) {
            return formResult;
        }
    }


    /**
     * Starting of Android ECR mode for calling SDK
     */
    @Override
    public void startECR() {
        Logger.instance().d(TAG, "currentState = " + getCurrentState());
        // A second call while `RUNNING` is ignored, so only one task is started.
        if (getCurrentState() == AbstractLogic.State.RUNNING) {
            Logger.instance().d(TAG, "startECR RUNNING");
            return;
        }

        Logger.instance().d(TAG, "RESTART");
        isECREnabled = true;
        setCurrentState(AbstractLogic.State.RUNNING);
        // When no activity is held, the task is created with a null activity.
        commandsLogicTask = CommandsLogicTask.INSTANCE(context, activity != null ? activity.get() : null);
        commandsLogicTask.start(() -> {
        });
    }

    @Override
    public void resetApplication() {

    }

    /**
     * Blocks the calling thread for up to `timeout` ms until a result arrives; it must not be
     * called on the main thread, because the posted fragment could then not run until the wait
     * timed out.
     */
    @Override
    public FormResult showForm(final int idFragment, List<Option> options, long timeout) {

        final Fragment fragment = TerminalFragment.getInstance(String.valueOf(idFragment), options);

        // When `TerminalFragment` gives no fragment for this id, null is returned at once, with no
        // wait and no state change.
        if (fragment == null)
            return null;

        final boolean withoutAnimation = currentFragmentId == idFragment;
        currentFragmentId = idFragment;
        // The old result is cleared so the check after the wait cannot return a result from an
        // earlier form.
        synchronized (resultLock) {
            formResult = null;
        }

        // The latch is created before the fragment is posted, so setResult always finds it.
        resultWaiter = new CountDownLatch(1);
        if (activity != null && activity.get() != null) {
            // The fragment is shown on the main looper because this thread is about to block in
            // `await`.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the activity may be collected between posting and
                    // running.
                    if(activity.get() != null) {
                        activity.get().showFragment(fragment);
                    }
                }
            });
        }

        try {
            // Returns on `countDown` or after the timeout; an interrupt also ends the wait early
            // and is otherwise ignored.
            resultWaiter.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
        }

        synchronized (resultLock) {
            // A count still at 1 means `setResult` never ran, through timeout or interrupt; then
            // `new FormResult(true)` is returned instead of null.
            if (formResult == null && resultWaiter.getCount() > 0) {
                formResult = new FormResult(true);
            }
            return formResult;
        }
    }

    /**
     * Shows a form without waiting; a caller can later read its result through `getResult`.
     */
    @Override
    public void showFormAsync(final int idFragment, List<Option> options) {
        // Asking for form 104 while it is already current does nothing.
        if (currentFragmentId == 104 && idFragment == currentFragmentId) {
            return;
        }

        final Fragment fragment = TerminalFragment.getInstance(String.valueOf(idFragment), options);
        final boolean withoutAnimation = currentFragmentId == idFragment;

        currentFragmentId = idFragment;
        synchronized (resultLock) {
            formResult = null;
        }

        currentFragmentId = idFragment;
        if (activity != null && activity.get() != null) {
            activity.get().showFragment(fragment);
        }
        resultWaiter = new CountDownLatch(1);
    }

    /**
     * Shows a form with no latch and no result reset, and skips a repeat of form 104 as
     * `showFormAsync` does.
     */
    @Override
    public void showForm(final int idFragment) {
        if (currentFragmentId == 104 && idFragment == currentFragmentId) {
            return;
        }
        final boolean withoutAnimation = currentFragmentId == idFragment;

        currentFragmentId = idFragment;
        final Fragment fragment = TerminalFragment.getInstance(String.valueOf(idFragment), null);

        if (fragment != null) {
            if (activity != null && activity.get() != null) {
                activity.get().showFragment(fragment);
            }
        }
    }


    @Override
    public void showForm(int idFragment, boolean force) {
        // `force` skips the repeat check for form 104; otherwise this call is the same as
        // `showForm(int)`.
        if (force) {
            currentFragmentId = idFragment;
            final Fragment fragment = TerminalFragment.getInstance(String.valueOf(idFragment), null);
            if (fragment != null) {
                if (activity != null && activity.get() != null) {
                    activity.get().showFragment(fragment);
                }
            }
        } else {
            showForm(idFragment);
        }
    }

    public void setConfig(SDKConfig conf) {
        PaymentLogic.config = conf;
    }

    @Override
    public void init(Activity activity, final Context context, final boolean needCheckCerts, final InitCallback callback) {
        // `config` and its `Application` must be set, because each getter here is called on them
        // directly.
        CommonConfig.setApplicationId(config.getApplication().getId());
        CommonConfig.setFlavor(config.getApplication().getFlavor());
        CommonConfig.setClassActivity(config.getApplication().getActivityClass());
        CommonConfig.setStarFlagService(config.getApplication().getFlagStartService());
        CommonConfig.setFinishActivityAction(config.getApplication().getFinishActivityAction());
        CommonConfig.setVersion(config.getApplication().getVersion());
        setIsLauncher(config.isLauncher());
        setTap2Phone(config.getApplication().getDevice() == Device.TAP2PHONE);

        if (activity != null) {
            this.activity = new WeakReference<>((AriaPaymentActivity) activity);
        }

        this.context = context;
        // One list of unencrypted file paths is built for the app and one for tap-to-phone; both
        // come from string-array resources and are handed to the terminal layer.
        AbstractTerminal.NotEncryptFilesList noEncFle_app = new AbstractTerminal.NotEncryptFilesList();
        noEncFle_app.setAbsolutePathArray(context.getResources().getStringArray(R.array.noEncFle_absPath_app));
        noEncFle_app.setRelativePathArray(context.getResources().getStringArray(R.array.noEncFle_rlvPath_app));


        AbstractTerminal.NotEncryptFilesList noEncFle_t2p = new AbstractTerminal.NotEncryptFilesList();
        noEncFle_t2p.setAbsolutePathArray(context.getResources().getStringArray(R.array.noEncFle_absPath_t2p));
        noEncFle_t2p.setRelativePathArray(context.getResources().getStringArray(R.array.noEncFle_rlvPath_t2p));

        Translator.getInstance().load(context);
        // The terminal layer stores plain preferences through this adapter, which forwards to
        // `AppPreferences`.
        AbstractTerminal.getInstance().init(context, new Preferences() {
            @Override
            public void saveData(Context context, String key, String data) {
                AppPreferences.saveData(context, key, data);
            }

            @Override
            public String getData(Context context, String key) {
                return AppPreferences.getData(context, key);
            }
        }, new EncryptPreferences(), noEncFle_app, noEncFle_t2p, new InitCallback() {
            @Override
            public void wasInit() {
                // init native
                InitNative(context);

                // set RKL
                AbstractTerminal.getInstance().getCryptoDevice().setRKL(new BCRemoteKeyLoading());

                AriaDatabaseService.getInstance().init(context);
                AssetsUtils.copyConfFilesToTerminal(context);
                AssetsUtils.copyCertsToTerminal(context);

                // Runs after the asset copies, because `reloadCommandSteamService` reads the host
                // file from the conffiles directory.
                reloadServices();
                try {
                    CommandsFactory.init(context);
                    StreamingService.INSTANCE.init(context);
                    CertificationAuthorityService.INSTANCE.init(context);
                } catch (IncorrectAddressException ignored) {
                    ignored.printStackTrace();
                }
                if (needCheckCerts)
                    if (RKLUtils.checkCertificatesAndKeys(context)) {
                    }

                callback.wasInit();
            }

            @Override
            public void wasNotInit(Throwable throwable) {
                // A terminal start failure goes straight to the caller's callback, and none of the
                // service setup runs.
                callback.wasNotInit(throwable);
            }
        });
    }

    /**
     * The CA service is reloaded first; any exception is logged, and the command and streaming
     * services are then left unchanged.
     */
    private void reloadServices() {
        try {
            reloadCAService();
            reloadCommandSteamService();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    private void reloadCommandSteamService() throws Exception {
        Protocol protocol = null;
        String host = null, port = null;
        AddressType type = null;
        SDKConfig.Address address = config.getAriaAddress();
        if (address != null) {
            host = config.getAriaAddress().getHost();
            port = config.getAriaAddress().getPort();
            protocol = config.getAriaAddress().getProtocol();
            type = config.getAriaAddress().getType();
        }

        File file = new File(FilesUtils.getConffilesDir(context), Files.Name.CONF_FILE_HOST_URI.fileName());
        byte[] plain;
        // A missing file has length 0, so the configured values are used unchanged.
        if (file.length() > 0) {
            byte[] data = FilesUtils.readFile(file);
            // The file holds hex text, which is turned into bytes and then decrypted by
            // `KeyStoreEncrypter`.
            byte[] enData = ByteUtils.hexStringToByteArray(new String(data));
            plain = KeyStoreEncrypter.getInstance().decrypt(enData);
            // A malformed URL throws `MalformedURLException`, which `reloadServices` catches and
            // logs, so no reload happens.
            URL url = new URL(new String(plain));

            if (url.getHost() != null && !url.getHost().isEmpty()) {
                host = url.getHost();
                String regexCheckIp = "^(\\d{1,3}\\.){3}\\d{1,3}$";
                if (host.matches(regexCheckIp)) {
                    type = AddressType.IP;
                } else {
                    type = AddressType.DNS;
                }
            }

            // `-1` means the URL has no port, so the configured port is kept.
            if (url.getPort() != -1) {
                port = String.valueOf(url.getPort());
            }

            if (url.getProtocol() != null && !url.getProtocol().isEmpty()) {
                // Any scheme other than exactly `https` maps to `HTTP`.
                protocol = url.getProtocol().equals("https") ? Protocol.HTTPS : Protocol.HTTP;
            }
        }

        // The command and streaming services are given the same endpoint.
        CommandsFactory.reload(context, host, type, port, protocol);
        StreamingService.INSTANCE.reload(context, host, type, port, protocol);
    }

    private void reloadCAService() throws IncorrectAddressException {
        // This is required: a null `caAddress` throws here, because there is no fallback source.
        SDKConfig.Address caAddress = config.getCaAddress();
        CertificationAuthorityService.INSTANCE.reload(context, caAddress.getHost(), caAddress.getType(), caAddress.getPort(), caAddress.getProtocol());
    }

    /**
     * Stopping application
     */
    @Override
    public void stop() {
        // In ECR mode only the ECR result is cleared and a cancel result is posted to release a
        // waiting form; the state and the task are left alone.
        if (isECR()) {
            setECRResult(null);
            setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));

        } else {
            // Outside ECR mode the task is stopped only when `RUNNING`, so a second `stop` does
            // nothing.
            if (getCurrentState() == AbstractLogic.State.RUNNING) {
                setCurrentState(AbstractLogic.State.STOPPED);
                setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));
                commandsLogicTask.stop(true);

            }
        }

    }

    /**
     * Stopping Android ECR mode for calling SDK
     */
    @Override
    public void stopECR() {
        // Runs in any state; the cancel result and the task stop happen only when a task was ever
        // created.
        isECREnabled = false;
        setECRResult(null);
        setCurrentState(AbstractLogic.State.STOPPED);
        if (commandsLogicTask != null) {
            setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));
            commandsLogicTask.stop(true);
        }
    }

    /**
     * Resuming application after {@link #stop()}
     */
    @Override
    public void resume() {
        // In ECR mode resuming cancels the current terminal form through `backPressed`.
        if (isECR()) {
            backPressed();
        } else {
            currentFragmentId = -1;
            if (getCurrentState() == AbstractLogic.State.STOPPED) {
                setCurrentState(AbstractLogic.State.RUNNING);
                // Turns ECR on, so from now on `stop` and `resume` take their ECR branches.
                isECREnabled = true;
                commandsLogicTask = CommandsLogicTask.INSTANCE(context, activity != null ? activity.get() : null);
                commandsLogicTask.start(() -> {
                });
            }
        }
    }

    @Override
    public void back() {

    }

    /**
     * Send Back pressed from Pos to SDK
     */
    @Override
    public void backPressed() {
        // The cancel result is posted only when the screen shows a `TerminalFragment`; with no
        // activity, or with another fragment, nothing happens.
        Fragment currentFragment = null;
        if (activity != null && activity.get() != null) {
            currentFragment = activity.get().getCurrentFragment();
        }

        if (currentFragment instanceof TerminalFragment) {
            setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));
        }
    }

    @Override
    public void start() {

    }

    /**
     * Clear receipt for print
     */
    @Override
    public void clearReceipt() {
        // Replaced rather than set to null, so `getReceipt` returns `""` afterwards; when nothing
        // was ever added, it stays null.
        if (receipt != null)
            receipt = new StringBuilder();
    }

    @Override
    public void lock(LockedCallback callback) {
        // The callback runs while the lock is held; `finally` releases the lock even when the
        // callback throws.
        lock.lock();
        try {
            if (callback != null)
                callback.doInLock();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <T> T lockWithResult(LockedCallbackWithResult<T> callback) {
        lock.lock();
        try {
            // A null callback yields null, but the lock is still taken and released.
            if (callback == null) return null;
            return callback.doInLock();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Changes the possibility of taking screenshots of the current {@link Activity}
     */
    @Override
    public void changeScreenshotEnable(boolean isEnable) {
        if (activity != null && activity.get() != null)
            activity.get().changeScreenshotEnable(isEnable);
    }

    @Override
    public void removeCard(String errorCode) {
        // Resets and re-enables the card reader, then, while a card is inside, shows form 118 and
        // beeps every 300 ms until the card is removed, and finally shows form 104 and disables
        // the reader. This blocks the calling thread for the whole time.
        try {
            final int BEEP_REMOVE_CARD_TIMEOUT = 300; // milliseconds

            AbstractTerminal.getInstance().getCardReader().resetICC();
            AbstractTerminal.getInstance().getCardReader().disable();
            if (activity != null && activity.get() != null) {
                AbstractTerminal.getInstance().getCardReader().enable(activity.get(), false, true, false);
            } else {
                Logger.instance().w(TAG, "Enable CardReader is failed");
            }
            // The reader is re-enabled before this check, so `cardInside` sees the present state.
            if (AbstractTerminal.getInstance().getCardReader().cardInside()) {
                showForm(118);
                do {
                    AbstractTerminal.getInstance().getBuzzer().beepSuccess();
                    try {
                        Thread.sleep(BEEP_REMOVE_CARD_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (AbstractTerminal.getInstance().getCardReader().cardInside());
            }

            showForm(104);
            AbstractTerminal.getInstance().getCardReader().disable();
        } catch (CardReaderException e) {
        }
    }

    @Override
    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    @Override
    public LocationInfo getLocationInfo() {
        return this.locationInfo;
    }

    /**
     * Checks the Luhn check digit (last character) of a serial number.
     *
     * @param serialNumber serial number with trailing check digit
     * @return true - valid
     */
    public static boolean isValidVSN(String serialNumber) {
        // A null `serialNumber` throws `NullPointerException`; an empty string or a single
        // character returns false.
        if (!serialNumber.isEmpty() && serialNumber.length() > 1) {
            String serialNumberUnique = serialNumber.substring(0, serialNumber.length() - 1);
            // The last character is the check digit; when it is not a digit, `Byte.parseByte`
            // throws `NumberFormatException`.
            byte luhn = Byte.parseByte(String.valueOf(serialNumber.toCharArray()[serialNumber.length() - 1]));

            int sum = 0;
            byte temp;
            // Non-digits are removed from the body only, and the parity below uses the stripped
            // length.
            serialNumberUnique = serialNumberUnique.replaceAll("[^\\d]", "");
            char[] chars = serialNumberUnique.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The parity choice makes sure doubling starts at the body's rightmost digit and
                // skips every other digit moving left. For example, in `79927398713` the body
                // `7992739871` has an even length of 10, so the odd indices are doubled: `9→9`,
                // `2→4`, `3→6`, `8→7`, `1→2`.
                if (serialNumberUnique.length() % 2 == 0) {
                    if (i % 2 == 1) {
                        temp = Byte.parseByte(String.valueOf(chars[i]));
                        sum += (temp << 1) > 9 ? (temp << 1) - 9 : (temp << 1);
                    } else {
                        sum += Byte.parseByte(String.valueOf(chars[i]));
                    }
                } else {
                    if (i % 2 == 0) {
                        temp = Byte.parseByte(String.valueOf(chars[i]));
                        sum += (temp << 1) > 9 ? (temp << 1) - 9 : (temp << 1);
                    } else {
                        sum += Byte.parseByte(String.valueOf(chars[i]));
                    }
                }
            }
            // `sum*9 % 10` equals `(10 - sum%10) % 10`. For the example, sum 67 gives 603 % 10 =
            // 3, which matches the final 3, so the result is true.
            byte checkSum = (byte) ((sum * 9) % 10);
            return checkSum == luhn;
        }
        return false;
    }

    /**
     * Private, so the only way to get an instance is `getInstance`.
     */
    private PaymentLogic() {
    }
}
