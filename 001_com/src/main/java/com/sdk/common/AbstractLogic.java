/*
 * Abstract base for the terminal's logic object, which subclasses implement and expose as a single
 * shared instance through getInstance. The class tracks a lifecycle State behind synchronized
 * accessors, so threads see each other's changes. It also keeps two process-wide flags and
 * declares the contract for forms, ECR commands, receipts, cameras and locking. A native library
 * is loaded once when the class is first initialized, before any instance exists.
 */
package com.sdk.common;

import android.app.Activity;
import android.content.Context;

import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.entities.EcrData;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.ui.FormResult;

import java.util.List;

public abstract class AbstractLogic extends CashboxLogicAdapter {

    /**
     * Always holds AbstractLogic's own canonical name, whatever the runtime subclass is.
     */
    protected final String TAG = AbstractLogic.class.getCanonicalName();
    /**
     * Every instance starts NOT_INITIALIZED. The field is read and written only through the
     * synchronized getCurrentState and setCurrentState.
     */
    private State currentState = State.NOT_INITIALIZED;

    // Native card reading library
    static {
        // This runs once, at class initialization. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class is left unusable.
        System.loadLibrary("ReadCard");
    }

    /**
     * Lifecycle phases stored in currentState. Only RUNNING has a helper here, isRunning.
     */
    protected enum State {
        NOT_INITIALIZED,
        SHOW_ERROR_CERTS,
        CAN_START,
        STOPPED,
        RUNNING,
        MENU,
        CAD,
        CERTS_HAS_BAD_CN
    }

    /**
     * Value-returning counterpart of LockedCallback. lockWithResult returns whatever doInLock
     * returns.
     */
    public interface LockedCallbackWithResult<T> {
        T doInLock();
    }

    /**
     * This is a boxed Boolean, so setIsLauncher(null) is accepted and getIsLauncher then returns
     * null. A caller that unboxes that result gets a NullPointerException.
     */
    private static Boolean isLauncher = false;
    private static boolean isTap2Phone = false;

    /**
     * Never assigned in this class. A subclass must store itself here before anyone calls
     * getInstance.
     */
    protected static AbstractLogic ourInstance = null;
    /**
     * No lazy creation. Until ourInstance is set, every call throws UnsupportedOperationException.
     */
    public static AbstractLogic getInstance(){
        if(ourInstance == null){
            throw new UnsupportedOperationException();
        } else {
            return ourInstance;
        }
    }

    abstract public void setResult(FormResult result);

    abstract public FormResult getResult();

    abstract public void resetApplication();

    abstract public void setECRCommand(EcrCommand ecrCommand);

    abstract public void init(Activity activity, Context context, boolean isInit, InitCallback initCallback);

    abstract public void stopECR();

    abstract public void startECR();

    abstract public void setECRResult(EcrData ecrData);

    abstract public EcrData getECRResult();

    abstract public void setActivity(Activity activity);

    abstract public void lock(LockedCallback block);

    abstract public <T> T lockWithResult(LockedCallbackWithResult<T> block);

    abstract public void back();

    abstract public void start();

    abstract public void setLocationInfo(LocationInfo locationInfo);

    abstract public boolean isECR();

    abstract public boolean isPrintChequeOnTerminal();

    abstract public void setPrintChequeOnTerminal(boolean isPrintChequeOnTerminal);

    abstract public void stop();

    abstract public void resume();

    abstract public void backPressed();

    abstract public FormResult showForm(int level, List<Option> options, long timeOut);

    abstract public void showForm(int level);

    abstract public void showForm(int level, boolean saveInBackStack);

    abstract public void showFormAsync(int level, List<Option> options);

    abstract public void removeCard(String title);

    abstract public void changeScreenshotEnable(boolean secured);

    abstract public String getReceipt();

    abstract public void clearReceipt();

    abstract public void addReceipt(String client);

    abstract public EcrCommand getEcrCommand();

    abstract public boolean openAllCameras();

    abstract public void closeAllCameras();

    abstract public Context getContext();

    abstract public LocationInfo getLocationInfo();

    abstract public void updateRemoteService();
    
    public synchronized State getCurrentState() {
        return currentState;
    }

    /**
     * The base version always throws. Only a subclass that overrides it supports formatting.
     */
    public boolean format(Context context) {throw new UnsupportedOperationException();}

    /**
     * Uses the same monitor as getCurrentState and logs each transition after storing it.
     */
    public synchronized void setCurrentState(State currentState) {
        this.currentState = currentState;
        Logger.instance().i("TAG", "set current state = " + currentState.toString());
    }

    /**
     * Calling equals on the constant keeps this check null-safe even if the stored state were
     * null.
     */
    public boolean isRunning() {
        return State.RUNNING.equals(getCurrentState());
    }

    public static void setIsLauncher(final Boolean isLauncher) {
        AbstractLogic.isLauncher = isLauncher;
    }

    public static Boolean getIsLauncher() {
        return isLauncher;
    }

    /**
     * Static and unsynchronized, so one value is shared across all instances and threads.
     */
    public static void setTap2Phone(final boolean tap2Phone) {
        isTap2Phone = tap2Phone;
    }

    public static boolean isTap2Phone() {
        return isTap2Phone;
    }

    public interface LockedCallback {
        void doInLock();
    }

}
