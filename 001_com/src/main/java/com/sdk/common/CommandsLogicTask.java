/*
 * Drives a request–reply loop on its own worker thread. Each session starts by sending an init
 * message, through CommandsFactory, through an ECR retry wrapper, or, in flow mode or for
 * local-logic idle messages, through ExecFlowDatabase. Each command in the reply is then executed
 * locally, and the messages those commands return become the next request. One shared instance
 * lives in a static field: start launches a thread only while the running flag is false, and stop
 * clears the flag and the static, so the loop leaves at its next check and then runs the EndWith
 * callback. Refresh-based card reads run on a thread pool and hand their result back through two
 * volatile fields. savedRKLSalt carries a salt from a SendCertMessage to later LoadKLKCommands,
 * and a wake lock is held from a card read until an end-of-transaction command.
 */
package com.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.exceptions.NetworkErrors;
import com.torrovik.common.exceptions.NotInitializedException;
import com.torrovik.common.preferences.SharedPreferencesStorage;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.entities.EcrData;
import com.sdk.common.entities.Option;
import com.sdk.common.exception.MacException;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.messages.aria.commands.EndTrxCommand;
import com.sdk.common.messages.aria.commands.LoadKLKCommand;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.aria.commands.ReinitCommand;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.IdleMessage;
import com.sdk.common.messages.terminal.InitMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.ReadCardMessage;
import com.sdk.common.messages.terminal.SendCertMessage;
import com.sdk.common.services.aria.CommandsFactory;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.database.preferences.endpoint.EndpointDatabase;
import com.sdk.common.utils.database.preferences.flow.ExecFlowPrefDatabase;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommandsLogicTask implements Runnable {

    private final static String TAG = CommandsLogicTask.class.getCanonicalName();
    /**
     * Set by start's compare-and-set and again in run, cleared by stop or a fatal exchange error;
     * every loop and command step polls it through isCancelled.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Weak references let the Context and Activity be collected; INSTANCE replaces the task once
     * either reference is cleared.
     */
    private WeakReference<Context> context;
    private WeakReference<Activity> activity;
    /**
     * Error code given to a refresh card read that timed out; unlike other read-card errors it
     * does not trigger removeCard.
     */
    public final static String REFRESH_READ_CARD_ERROR_CODE = "2004";
    /**
     * Shared instance, nulled by either stop method so the next INSTANCE call builds a new task
     * while the old thread finishes.
     */
    private static CommandsLogicTask commandsLogicTask = null;
    private PowerManager.WakeLock wakeLock;
    /**
     * Run once the loop ends; stop(true) nulls it so nothing runs, and stop(EndWith) or a second
     * start can swap it while the loop is still running.
     */
    private EndWith endWith;
    private Thread worker;
    /**
     * Salt taken from the latest SendCertMessage and written into each later LoadKLKCommand's
     * details.
     */
    private String savedRKLSalt = "";

    /**
     * Pooled threads that exit when idle; processReadCard hands refresh-based card reads to this
     * pool so the loop can time out while the read keeps running.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    /**
     * Non-null while a refresh card read runs on the pool; a later refresh read then re-shows that
     * read's form instead of starting another one, and the loop skips its please-wait form.
     */
    private volatile Command asyncCommand = null;
    /**
     * Written by the pool thread only if asyncCommand is still the command it ran, so a read that
     * was replaced or cleared cannot leak its result.
     */
    private volatile Message asyncResult = null;

    private CommandsLogicTask(Context context, Activity activity){
        this.context = new WeakReference<>(context);
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Returns the shared task, building one when there is none or when the current one has lost
     * its Context or Activity. In that case the old one is stopped with force so its callback
     * never runs. While both references are alive, the arguments are ignored.
     */
    public static CommandsLogicTask INSTANCE(Context context, Activity activity){
        if (commandsLogicTask == null) {
            commandsLogicTask = new CommandsLogicTask(context, activity);
        } else if (commandsLogicTask.getContext().get() == null || commandsLogicTask.getActivity().get() == null){
            commandsLogicTask.stop(true);
            commandsLogicTask = new CommandsLogicTask(context, activity);
        }
        return commandsLogicTask;
    }


    @Override
    public void run() {
        running.set(true);
        showPleaseWait();

        processCommands();

        if (endWith != null) {
            endWith.execute();
        }
    }

    /**
     * The callback is stored even when the task is already running. The compare-and-set then keeps
     * a second worker thread from starting.
     */
    public void start(EndWith endWith) {
        Logger.instance().d(TAG, "start " + endWith);
        this.endWith = endWith;
        if (running.compareAndSet(false, true)) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Only clears the flag: the worker thread is not interrupted and exits at its next isCancelled
     * check, possibly after a blocking command returns.
     */
    public void stop(boolean force) {
        Logger.instance().d(TAG, "stop " + force);
        if (force) {
            endWith = null;
        }
        running.set(false);
        commandsLogicTask = null;
    }

    public void stop(EndWith endWith) {
        Logger.instance().d(TAG, "stop " + endWith);
        this.endWith = endWith;
        running.set(false);
        commandsLogicTask = null;
    }

    private boolean isCancelled(){
        return !running.get();
    }

    /**
     * The outer loop is one session per pass, and the inner loop is one exchange per pass. A
     * session ends when processMessage returns false, then the card is removed and a new session
     * starts with a new init message unless the task was cancelled.
     */
    private void processCommands() {
        while (!isCancelled()) {
            final InitMessage initMessage = InitMessage.createInitMessage(context.get());
            List<Message> messagesList = new ArrayList<>();
            messagesList.add(initMessage);

            Message lastMessage = null;
            Command lastCommand = null;

            // True only for a session's first exchange; only then can the offline flow answer a
            // network failure and the stored endpoint be cleared.
            boolean isInit = true;

            while (!isCancelled()) {
                // While a pooled card read is in progress its form stays on screen instead of
                // being replaced by the wait form.
                if (asyncCommand == null) {
                    showPleaseWait();
                }

                ResponseMessage responseMessage = null;

                lastMessage = getCurrentMessage(messagesList);

                final boolean isLocalLogic = lastMessage instanceof IdleMessage && ((IdleMessage) lastMessage).isLocalLogic();
                if ((ExecFlowPrefDatabase.getInstance().getIsFlow(context.get()) || isLocalLogic) && BuildConfig.BUILD_TYPE.equals("debug")) {
                    Logger.instance().d(TAG, "FLOW <<< " + lastMessage.messageToJson());
                }
                // In flow mode, or for an idle message marked local logic, the reply comes from
                // the stored flow database and nothing goes over the network.
                if (ExecFlowPrefDatabase.getInstance().getIsFlow(context.get()) || (lastMessage instanceof IdleMessage && ((IdleMessage)lastMessage).isLocalLogic())){
                    responseMessage = ExecFlowDatabase.getInstance().getResponseMessage(context.get(), lastMessage, lastCommand, isLocalLogic);
                    if (BuildConfig.BUILD_TYPE.equals("debug")) {
                        Logger.instance().d(TAG, "FLOW >>> " + responseMessage.messageToJson());
                    }
                } else {
                    if (AbstractLogic.getInstance().isECR()) {
                        // In ECR mode failures are retried and reported through sendECRResult;
                        // after the final failure responseMessage is null and the session ends.
                        responseMessage = ecrSendCommandSync(() -> CommandsFactory.execute(messagesList), this::sendECRResult);
                    } else {
                        try {
                            responseMessage = CommandsFactory.execute(messagesList);
                        } catch (CryptoDeviceException | MacException | NotInitializedException ex) {
                            showNetworkErrorForm(ex);
                            running.set(false);
                            return;
                        } catch (NetworkException ex) {
                            // A network failure on the first exchange falls back to the offline
                            // flow if one is stored. Otherwise responseMessage stays null, which
                            // checkResponse rejects, ending the session.
                            if (isInit && ExecFlowDatabase.getInstance().haveOfflineFlow()) {
                                responseMessage = ExecFlowDatabase.getInstance().getResponseMessage(context.get(), lastMessage, lastCommand, isLocalLogic);
                            } else {
                                showNetworkErrorForm(ex);
                            }
                        }
                    }
                }

                if (isInit) {
                    isInit = false;
                    // The stored endpoint is cleared only when the init message carried one and
                    // the first reply succeeded.
                    if (initMessage.getEndpoint() != null && responseMessage != null && responseMessage.isSuccess()){
                        EndpointDatabase.getInstance().clearAll(context.get());
                    }
                }

                if (ExecFlowPrefDatabase.getInstance().getIsFlow(context.get())) {
                    // In flow mode the last command of the reply is kept as the key for the next
                    // flow lookup.
                    lastCommand = getCurrentCommand(responseMessage);
                }

                // True means processMessage filled messagesList with new messages to send on the
                // next exchange.
                if (processMessage(responseMessage, messagesList)) continue;

                // When cancellation arrives mid-session, the collected messages are still sent
                // once outside flow mode, the reply is ignored and any exception is swallowed.
                if (isCancelled() && !messagesList.isEmpty()) {
                    try {
                        if (!ExecFlowPrefDatabase.getInstance().getIsFlow(context.get())) {
                            showPleaseWait();
                            CommandsFactory.execute(messagesList);
                        }
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }
                break;
            }

            AbstractLogic.getInstance().removeCard("");
        }
    }

    /**
     * Returns the newest pending message, or null for a null or empty list.
     */
    private Message getCurrentMessage(List<Message> messagesList){
        return messagesList != null && !messagesList.isEmpty() ? messagesList.get(messagesList.size() - 1) : null;
    }

    private Command getCurrentCommand(ResponseMessage responseMessage){
        return responseMessage != null && responseMessage.getCommandsList() != null && !responseMessage.getCommandsList().isEmpty() ?
                responseMessage.getCommandsList().get(responseMessage.getCommandsList().size() - 1) : null;
    }

    /**
     * persistenceCount starts at 3 and is pre-decremented, giving the loop values 2, 1 and 0, so
     * at most three attempts. After each failure form 303 is shown, and a user-cancelled result
     * stops the retries early. Any path that leaves the loop without a reply reports the
     * user-cancelled code through cancelCallback and returns null.
     */
    private ResponseMessage ecrSendCommandSync(NetworkRepeatAction repeatCallback, NetworkCancelAction cancelCallback) {
        int persistenceCount = 3;
        while(--persistenceCount >= 0) {
            try {
                return repeatCallback.doAction();
            }catch (NetworkException | NotInitializedException | CryptoDeviceException | MacException ex)  {
                FormResult formResult = AbstractLogic.getInstance().showForm(303, createNetworkErrorFormOptions(ex), 10000L);
                if (ErrorCode.CommonErrors.ERROR_USER_CANCELLED.getStringValue().equals(formResult.getErrorCode())) break;
            }
        }
        cancelCallback.doAction(ErrorCode.CommonErrors.ERROR_USER_CANCELLED.getStringValue());
        return null;
    }

    /**
     * Success is set only when the code is exactly "0". The receipt is attached to the result and
     * then cleared, inside the lock call.
     */
    private void sendECRResult(String errorCode) {
        AbstractLogic.getInstance().removeCard("");
        AbstractLogic.getInstance().lock(() -> {
            EcrData ecrResult = new EcrData(null);
            ecrResult.setSuccess("0".equals(errorCode));
            ecrResult.setAriaErrCode(errorCode);
            ecrResult.setReceipt(AbstractLogic.getInstance().getReceipt());
            AbstractLogic.getInstance().setECRResult(ecrResult);
            AbstractLogic.getInstance().clearReceipt();
        });
    }


    private void showNetworkErrorForm(BaseCodeException ex){
        AbstractLogic.getInstance().showForm(302, createNetworkErrorFormOptions(ex), 10000L);
    }

    /**
     * Builds one option for control "2" whose parameter "1" holds the translated ERROR text with
     * %1 replaced. For example, an HTTP error whose message is "404" yields "HTTP 404"; any other
     * error substitutes its error code's code().
     */
    private ArrayList<Option> createNetworkErrorFormOptions(BaseCodeException ex) {
        final String MESSAGE_CONTROL_ID = "2";
        String tmpErrorCode;
        if (ex.getErrorCode() == NetworkErrors.HTTP_ERROR){
            tmpErrorCode = Translator.getInstance().get("ERROR").replace("%1", "HTTP " + ex.getMessage());
        } else {
            tmpErrorCode = Translator.getInstance().get("ERROR").replace("%1", ex.getErrorCode().code());
        }
        final String errorCode = tmpErrorCode;

        Option option = new Option(){
            {
                setControlId(MESSAGE_CONTROL_ID);
                setParams(new ArrayList<Params>(){{
                    add(new Params(){{
                        setParamId("1");
                        setValue(errorCode);
                    }});
                }});
            }
        };

        return new ArrayList<Option>() {
            {
                add(option);
            }
        };
    }

    /**
     * Executes the reply's commands in order and collects their messages for the next request. It
     * stops at a null or ReinitCommand entry, a null result or the first error result, or on
     * cancellation. It returns true only when the reply was valid, no reset was requested, the
     * task is still running and at least one message was collected.
     */
    private boolean processMessage(ResponseMessage responseMessage, List<Message> terminalMessages) {
        // Cleared first so messages already sent are never repeated, and an invalid reply leaves
        // nothing to send.
        terminalMessages.clear();

        if (!checkResponse(responseMessage)){
            return false;
        }

        for (Command command: responseMessage.getCommandsList()){
            if (command == null || command instanceof ReinitCommand){
                break;
            }

            Logger.instance().i(TAG, "BEGIN Proccess " + command.getCommand());

            if (command instanceof LoadKLKCommand){
                ((LoadKLKCommand)command).getDetails().setSalt(savedRKLSalt);
            }

            if (isCancelled()){
                return false;
            }

            workWithWakeLock(command);
            // The command id is persisted so that any message whose id differs from it is
            // overwritten below.
            if (command.getDetails() != null && command.getDetails().getCommandId() != null) {
                SharedPreferencesStorage.getInstance().saveSharedPrefString("COMMAND_ID", command.getDetails().getCommandId(),
                        context.get(), "COMMAND_ID");
            }

            Message executionMessage;
            if (command instanceof ReadCardCommand){
                // A card read needs a live Activity, so this polls every 500 ms until setActivity
                // supplies one, returning false if the task is cancelled while waiting.
                while (activity.get() == null || activity.get().isDestroyed()){
                    if (isCancelled()){
                        return false;
                    }else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                executionMessage = processReadCard((ReadCardCommand)command);
            }else {
                // Clearing the async state under the same lock the pool thread uses makes any
                // still-running card read drop its result.
                synchronized (this) {
                    asyncResult = null;
                    asyncCommand = null;
                }
                executionMessage = command.execute(context.get());
            }

            // A null result ends the command list, but messages already collected are still sent.
            if (executionMessage == null) {
                break;
            }
            String detailsCommandId = SharedPreferencesStorage.getInstance().getSharedPrefString("COMMAND_ID",
                    context.get(), "COMMAND_ID");
            String messageCommandId = executionMessage.getCommandId();
            if (detailsCommandId != null && messageCommandId != null && !detailsCommandId.equals(messageCommandId)) {
                executionMessage.setCommandId(detailsCommandId);
            }
            Logger.instance().d(TAG, executionMessage.getClass().getSimpleName());
            if (executionMessage instanceof SendCertMessage){
                savedRKLSalt = ((SendCertMessage) executionMessage).getSalt();
            }

            if (executionMessage instanceof ReadCardMessage) {
                // A timed-out refresh read keeps the card, while any other read-card error removes
                // it with that error code.
                if (executionMessage.hasError() && !executionMessage.getErrorCode().equals(REFRESH_READ_CARD_ERROR_CODE)) {
                    AbstractLogic.getInstance().removeCard(executionMessage.getErrorCode());
                }
            }

            terminalMessages.add(executionMessage);
            // The failing message is still added, so it is reported in the next request before the
            // remaining commands are skipped.
            if (executionMessage.hasError()){
                break;
            }
        }

        // A reset request ends the session even when messages were collected, so they are not sent
        // and the next session begins with a fresh init.
        if (responseMessage.isNeedReset()){
            return false;
        }

        if (!isCancelled()){
            return !terminalMessages.isEmpty();
        }

        return false;
    }

    /**
     * With a refresh value the read runs on the pool while this thread checks asyncResult in a
     * loop until the refresh delay passes. For example, a refresh of "30000" and no card gives,
     * after about 30000 ms, a ReadCardMessage carrying code 2004. asyncCommand stays set, so the
     * read keeps running and the next refresh read only re-shows its form.
     */
    private Message processReadCard(ReadCardCommand command){
        Message executionMessage;

        if (command.getDetails().getRefresh() != null){
            if (asyncCommand != null){
                // The form id is parsed from the command's details, so it must be a decimal
                // integer string.
                AbstractLogic.getInstance().showFormAsync(Integer.parseInt(command.getDetails().getFormId()), command.createOptions(context.get()));
            }else {
                asyncCommand = command;
                executor.execute(() -> {
                    Message result = command.execute(activity.get());
                    synchronized (CommandsLogicTask.this) {
                        if (asyncCommand == command) {
                            asyncResult = result;
                        }
                    }
                });
            }

            long longDelay = Long.parseLong(command.getDetails().getRefresh());
            long finishTime = System.currentTimeMillis() + longDelay;

            do {
                long currentTime = System.currentTimeMillis();
                if (currentTime > finishTime){
                    executionMessage = new ReadCardMessage();
                    executionMessage.setCommandId(command.getDetails().getCommandId());
                    executionMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
                    executionMessage.setErrorCode(REFRESH_READ_CARD_ERROR_CODE);

                    return executionMessage;
                }
            }while (asyncResult == null);

            executionMessage = asyncResult;
            // The result may come from an earlier read command that is still pooled, so its id is
            // replaced with the current command's id.
            if (!executionMessage.getCommandId().equals(command.getDetails().getCommandId())) {
                executionMessage.setCommandId(command.getDetails().getCommandId());
            }
            asyncResult = null;
            asyncCommand = null;
        }else {
            // A read without refresh runs on this thread, and any pooled result is discarded
            // first.
            synchronized (this) {
                asyncCommand = null;
                asyncResult = null;
            }
            executionMessage = command.execute(activity.get());
        }

        return executionMessage;
    }

    /**
     * Null, unsuccessful, or command-less replies are invalid and end the session.
     */
    private boolean checkResponse(ResponseMessage responseMessage){
        return !(responseMessage == null || !responseMessage.isSuccess()
                || responseMessage.getCommandsList() == null || responseMessage.getCommandsList().isEmpty());
    }

    /**
     * A card read takes the wake lock and an end-of-transaction command releases it. Other
     * commands leave it unchanged.
     */
    private void workWithWakeLock(Command command){
        if (command instanceof ReadCardCommand){
            enableWakeLock();
        }

        if (command instanceof EndTrxCommand){
            disableWakeLock();
        }
    }

    private void showPleaseWait(){
        // Posted to the main looper so the form is shown from the UI thread while this loop keeps
        // running.
        new Handler(Looper.getMainLooper()).post(() -> AbstractLogic.getInstance().showForm(104));
    }

    private void enableWakeLock() {
        // Any earlier lock is released first so at most one is held. The new partial lock expires
        // by itself after 2 * 60 * 1000 = 120000 ms.
        disableWakeLock();
        String wakeLockTag = CommonConfig.getApplicationId() + "::WakeLockTag";
        PowerManager powerManager =  (PowerManager) context.get().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        wakeLock.acquire(2 * 60 * 1000L);
    }

    private void disableWakeLock() {
        if (wakeLock != null){
            if (wakeLock.isHeld()){
                wakeLock.release();
            }
        }
    }

    /**
     * Replaces the weak reference; a card read waiting for a live Activity continues once this
     * supplies one.
     */
    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public interface EndWith {
        void execute();
    }

    public WeakReference<Context> getContext() {
        return context;
    }

    public WeakReference<Activity> getActivity() {
        return activity;
    }

    /**
     * The exchange that ecrSendCommandSync retries; any exception it declares counts as a failed
     * attempt.
     */
    protected interface NetworkRepeatAction {
        ResponseMessage doAction() throws NotInitializedException, NetworkException, CryptoDeviceException, MacException;
    }

    protected interface NetworkCancelAction {
        void doAction(String errorCode);
    }
}
