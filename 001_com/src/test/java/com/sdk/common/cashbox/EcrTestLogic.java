/*
 * Plays the ECR side of the service's command loop. The constructor registers it as
 * AbstractLogic's instance, setECRCommand records what the service posts, and getECRResult builds
 * one approved result the first time it is asked while a command is present and hold is off. Tests
 * read command to check what the service posted, and set hold to keep a payment pending. Both lock
 * methods run the given block at once on this object's monitor; the UI and device methods do
 * nothing or return null or false.
 */
package com.sdk.common.cashbox;

import android.app.Activity;
import android.content.Context;

import com.sdk.common.AbstractLogic;
import com.sdk.common.LocationInfo;
import com.sdk.common.entities.EcrData;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.ui.FormResult;
import com.torrovik.cardterminal.hal.InitCallback;

import java.util.List;

/**
 * Test stand-in for the command loop's ECR side: it records the command the service posts and,
 * once the service waits for the result and the test doesn't hold it, answers it as approved.
 */
public class EcrTestLogic extends AbstractLogic {
    /**
     * volatile because the service's threads write it while the test thread reads it.
     */
    public volatile EcrCommand command;
    /**
     * While true, getECRResult returns null, so the service keeps waiting for a result.
     */
    public volatile boolean hold;
    /**
     * Built once and kept until setECRResult replaces it.
     */
    private EcrData result;

    public EcrTestLogic() {
        // Puts this object in AbstractLogic's shared ourInstance, so the service's logic calls
        // reach it.
        ourInstance = this;
    }

    /** Later test classes must get the SDK's own logic, not this one. */
    public static void clear() {
        ourInstance = null;
    }

    @Override public synchronized void setECRCommand(EcrCommand ecrCommand) {
        // A null command is ignored, so command keeps the last one that was posted.
        if (ecrCommand != null) command = ecrCommand;
    }

    @Override public synchronized EcrData getECRResult() {
        // Builds the result only with no result yet, a command present and hold off. A command
        // with amount 1250, for example, gives amount "1250" and invoice "42".
        if (result == null && command != null && !hold) {
            result = new EcrData();
            result.setSuccess(true);
            result.setAriaErrCode("0");
            result.setRespCode("00");
            result.setAmount(String.valueOf(command.getAmount()));
            // The operation code is echoed as the transaction code, for example 1 for a purchase.
            result.setTrxCode(String.valueOf(command.getOperation()));
            result.setInvoice("42");
            result.setReceipt("receipt");
            result.setHash("hash");
            // The ReadCardBank test checks that this track 1 value reaches the cash register as an
            // empty string.
            result.setTrack1("%TRACK1%");
            result.setTrack2("4111111111111111=2512");
        }
        return result;
    }

    @Override public synchronized void setECRResult(EcrData ecrData) { result = ecrData; }
    /**
     * Both lock methods run the block straight away on this object's monitor, the same monitor the
     * command and result methods take.
     */
    @Override public synchronized void lock(LockedCallback block) { block.doInLock(); }
    @Override public synchronized <T> T lockWithResult(LockedCallbackWithResult<T> block) { return block.doInLock(); }
    @Override public void init(Activity activity, Context context, boolean isInit, InitCallback initCallback) { }
    @Override public void startECR() { }
    @Override public void stopECR() { }
    @Override public void setActivity(Activity activity) { }
    @Override public void setPrintChequeOnTerminal(boolean isPrintChequeOnTerminal) { }
    @Override public boolean isPrintChequeOnTerminal() { return false; }
    @Override public boolean isECR() { return true; }
    @Override public void setResult(FormResult result) { }
    @Override public FormResult getResult() { return null; }
    @Override public void resetApplication() { }
    @Override public void back() { }
    @Override public void start() { }
    @Override public void setLocationInfo(LocationInfo locationInfo) { }
    @Override public void stop() { }
    @Override public void resume() { }
    @Override public void backPressed() { }
    @Override public FormResult showForm(int level, List<Option> options, long timeOut) { return null; }
    @Override public void showForm(int level) { }
    @Override public void showForm(int level, boolean saveInBackStack) { }
    @Override public void showFormAsync(int level, List<Option> options) { }
    @Override public void removeCard(String title) { }
    @Override public void changeScreenshotEnable(boolean secured) { }
    @Override public String getReceipt() { return null; }
    @Override public void clearReceipt() { }
    @Override public void addReceipt(String client) { }
    @Override public EcrCommand getEcrCommand() { return command; }
    @Override public boolean openAllCameras() { return false; }
    @Override public void closeAllCameras() { }
    @Override public Context getContext() { return null; }
    @Override public LocationInfo getLocationInfo() { return null; }
    @Override public void updateRemoteService() { }
}
