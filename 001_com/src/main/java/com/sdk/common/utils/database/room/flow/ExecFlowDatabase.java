/*
 * Stores exec flows in Room and walks one of them step by step for the terminal. saveExecFlow
 * marks one stored flow as main. getResponseMessage then returns the first step, or, given the
 * last command and the message that answered it, applies that command's first matching action: it
 * gathers set vars and picks either the next step or a reserved ending such as FINISH or END_TRX.
 * Placeholders in set vars and step details are resolved from the answering message, from earlier
 * set vars or from system values such as date, serial number and receipt number. The flow in use
 * is cached in mainFlow, and the "is flow" preference is raised while a flow runs and lowered when
 * it ends.
 */
package com.sdk.common.utils.database.room.flow;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.entities.EcrData;
import com.sdk.common.messages.aria.commands.EcrResultCommand;
import com.sdk.common.messages.aria.commands.EndTrxCommand;
import com.sdk.common.messages.aria.commands.FinishCommand;
import com.sdk.common.messages.aria.commands.LocalReadCardCommand;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.aria.details.BaseCommandDetails;
import com.sdk.common.messages.aria.details.EcrResultCommandDetails;
import com.sdk.common.messages.aria.details.EndTrxCommandDetails;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.messages.aria.details.FinishCommandDetails;
import com.sdk.common.messages.aria.details.LocalReadCardCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.aria.entities.CommandAction.SetVar;
import com.sdk.common.messages.aria.entities.InitExecFlow;
import com.sdk.common.messages.terminal.ExecFormMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.preferences.flow.ExecFlowPrefDatabase;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberDatabase;
import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ExecFlowDatabase {

    /**
     * Written only under lock in getInstance; volatile so that a thread taking the unlocked first
     * read never sees a partly built instance.
     */
    private static volatile ExecFlowDatabase ourInstance;

    /**
     * Double-checked locking: the unlocked read avoids the lock once the instance exists, and the
     * second read inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static ExecFlowDatabase getInstance() {
        ExecFlowDatabase localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new ExecFlowDatabase();
                }
            }
        }
        return localInstance;
    }

    private static final Object lock = new Object();

    /**
     * Cached flow in use, either the stored main flow or the LOCAL flow, and handed out by the
     * getters only through copy(). saveExecFlow sets it, and FINISH, REINIT and END_TRX clear it
     * so that the next lookup reads the database again. Access to it is not synchronized.
     */
    private ExecFlowCommandDetails mainFlow = null;

    /**
     * Flags as main the stored row whose id and hash both equal those of data, clears the flag on
     * every other row and writes all rows back. Example: with rows A/h1 (main) and B/h2, saving
     * B/h2 leaves B main and A not; saving B/h3 clears both flags and writes B/h3 as the main row.
     */
    public void saveExecFlow(ExecFlowCommandDetails data) {

        FlowDetailsDAO dao = DatabaseService.getInstance().getService().flowDetailsDAO();
        List<FlowDetailsObjectToDatabase> flowsDB = dao.getAll();
        mainFlow = null;
        if (flowsDB != null) {
            for (int i = 0; i < flowsDB.size(); i++) {
                if (flowsDB.get(i).getId().equals(data.getFlowId()) && flowsDB.get(i).getHash().equals(data.getFlowHash())) {

                    if (!flowsDB.get(i).isMain()) {
                        flowsDB.get(i).setMain(true);
                    }
                    // On a match the cache is rebuilt from the stored row rather than taken from
                    // data.
                    mainFlow = ExecFlowCommandDetails.getExecFlowCommandDetails(flowsDB.get(i));
                } else {
                    flowsDB.get(i).setMain(false);
                }
            }
            if (mainFlow != null) {
                dao.addAll(flowsDB);
            } else {
                // With no match, data becomes main; the existing rows are still written back
                // because their flags were cleared in the loop.
                flowsDB.add(FlowDetailsObjectToDatabase.getFlowDetailsObjectToDatabase(data, true));
                dao.addAll(flowsDB);
                mainFlow = data;
            }
        } else {
            dao.add(FlowDetailsObjectToDatabase.getFlowDetailsObjectToDatabase(data, true));
            mainFlow = data;
        }
    }

    /**
     * Gives the id and hash of every stored flow in the order getAll returns them, or null rather
     * than an empty list when none is stored.
     */
    public List<InitExecFlow> getInitExecFlows() {

        List<FlowDetailsObjectToDatabase> flows = DatabaseService.getInstance().getService().flowDetailsDAO().getAll();
        ArrayList<InitExecFlow> initFlows = new ArrayList<>();

        for (int i = 0; i < flows.size(); i++) {

            initFlows.add(new InitExecFlow(flows.get(i).getId(), flows.get(i).getHash()));
        }

        if (initFlows.isEmpty()) {

            return null;
        } else {
            return initFlows;
        }
    }

    /**
     * True only when a main flow exists, cached or stored, and its offline flag is set; with no
     * main flow it is false.
     */
    public boolean haveOfflineFlow() {

        ExecFlowCommandDetails details = getMainFlow();
        if (details != null) {
            return details.getOffline();
        } else {
            return false;
        }
    }

    /**
     * Returns null when the chosen flow has no steps, when lastCommand is given but lastMessage is
     * null, or when no action of lastCommand has a true condition. Otherwise success is set even
     * if no command follows: REINIT, or a goTo that names no step, gives a response without a
     * command list.
     */
    public ResponseMessage getResponseMessage(Context context, Message lastMessage, Command lastCommand, boolean isLocalFlow) {

        ResponseMessage responseMessage = new ResponseMessage();
        ExecFlowCommandDetails details = null;
        if (isLocalFlow) {
            // The built-in LOCAL flow, created on first use, replaces the stored main flow here.
            details = getLocalFlow();
        } else {
            details = getMainFlow();
        }

        if (details == null || details.getSteps() == null || details.getSteps().isEmpty()) {

            return null;
        } else {
            // Raised before the step is chosen; FINISH, REINIT and END_TRX lower it again in
            // getReserveCommand.
            ExecFlowPrefDatabase.getInstance().setIsFlow(context, true);
            // No previous command means the flow starts, and its first step is returned without
            // set vars or filled details.
            if (lastCommand == null) {

                Command nextCommand = details.getSteps().get(0);
                nextCommand.setFlow(true);
                responseMessage.setSuccess(true);
                responseMessage.setCommandsList(Collections.singletonList(nextCommand));
                return responseMessage;
            } else if (lastMessage != null) {

                // Actions are tried in order; only the first whose condition holds against
                // lastMessage and lastCommand's set vars is applied, and later ones are ignored.
                for (int i = 0; i < lastCommand.getActions().size(); i++) {

                    CommandAction commandAction = (CommandAction) lastCommand.getActions().get(i);
                    if (!CalculateConditionLogic.calculateCondition(commandAction.getCondition(), lastMessage, lastCommand.getSetVars())) {
                        continue;
                    }

                    // The action's own resolved set vars come first, then those carried by
                    // lastCommand, so lookups that take the first name match prefer the newer
                    // value.
                    List<SetVar> setVars = getResultSetVars(commandAction.getSetVars(), lastCommand.getSetVars(), lastMessage, context);
                    Command nextCommand;
                    // Reserved keywords end, restart or reset the flow; any other goTo is treated
                    // as a step id.
                    if (checkGoTo(commandAction.getGoTo())) {
                        nextCommand = getReserveCommand(commandAction.getGoTo(), details, setVars, context, lastCommand.getStepId());
                        responseMessage.setNeedReset(needReinit(commandAction.getGoTo()));
                    } else {
                        nextCommand = getNextCommand(commandAction.getGoTo(), details, setVars, context);
                    }
                    responseMessage.setSuccess(true);
                    if (nextCommand != null) {

                        nextCommand.setFlow(true);
                        responseMessage.setCommandsList(Collections.singletonList(nextCommand));
                    }
                    return responseMessage;
                }
            }
        }
        return null;
    }

    /**
     * Linear search of the main flow's templates; null when there is no main flow, no templates or
     * no match. templateId must not be null because equals is called on it.
     */
    public ExecFlowCommandDetails.Templates getTemplate(String templateId) {

        ExecFlowCommandDetails details = getMainFlow();
        if (details != null) {
            List<ExecFlowCommandDetails.Templates> templates = details.getTemplates();
            if (templates != null) {
                for (ExecFlowCommandDetails.Templates template : templates) {
                    if (templateId.equals(template.getTemplateId())) {

                        return template;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    private ExecFlowCommandDetails getMainFlow() {

        // Whatever is cached is served, including the LOCAL flow after getLocalFlow has run.
        if (mainFlow != null) {

            return mainFlow.copy();
        } else {
            ExecFlowCommandDetails flow = ExecFlowCommandDetails.getExecFlowCommandDetails(DatabaseService.getInstance().getService().flowDetailsDAO().getMainFlow());
            if (flow != null) {
                mainFlow = flow;
                return mainFlow.copy();
            } else {
                return null;
            }
        }
    }

    /**
     * A cached flow is returned only when it is the LOCAL one. Otherwise the LOCAL row is
     * loaded, and on first use it is built from fixed steps and stored with the main flag set.
     */
    @NonNull
    private ExecFlowCommandDetails getLocalFlow() {
        if (mainFlow != null && "LOCAL".equals(mainFlow.getFlowId())) {

            return mainFlow.copy();
        } else {
            FlowDetailsDAO dao = DatabaseService.getInstance().getService().flowDetailsDAO();
            ExecFlowCommandDetails flow = ExecFlowCommandDetails.getExecFlowCommandDetails(dao.getLocalFlow());
            if (flow == null) {
                ExecFlowCommandDetails execFlowCommandDetails = getLocalExecFlowCommandDetails();
                dao.add(FlowDetailsObjectToDatabase.getFlowDetailsObjectToDatabase(execFlowCommandDetails, true));
                // Read back through the DAO so that the cached LOCAL flow is built the same way as
                // any stored flow.
                flow = ExecFlowCommandDetails.getExecFlowCommandDetails(dao.getLocalFlow());
            }
            // The LOCAL flow replaces whatever was cached, so getMainFlow, getTemplate and
            // haveOfflineFlow see it until the cache is cleared or reset.
            mainFlow = flow;
            return mainFlow.copy();
        }
    }

    /**
     * Built-in LOCAL flow: a LOCAL_READ_CARD step, then an ECR_RESULT step carrying track
     * placeholders, then FINISH. It is marked offline, so haveOfflineFlow gives true while it is
     * cached.
     */
    @NonNull
    private ExecFlowCommandDetails getLocalExecFlowCommandDetails() {

        List<Command> steps = new ArrayList<>();
        steps.add(getLocalReadCardCommandStep());
        steps.add(getLocalEcrResultCommandStep());
        ExecFlowCommandDetails details = new ExecFlowCommandDetails();
        details.setFlowHash("someHash");
        details.setFlowId("LOCAL");
        details.setOffline(true);
        details.setSteps(steps);
        return details;
    }

    private Command getLocalEcrResultCommandStep() {

        EcrResultCommand command = new EcrResultCommand();
        // OK result whose %track1% to %track3% placeholders are filled by fillDetails when
        // getNextCommand reaches this step. A placeholder with no set var of that name, and no
        // system value for it, stays as written.
        EcrResultCommandDetails details = new EcrResultCommandDetails(ErrorCode.CommonErrors.ERROR_OK.code(), null);
        List<CommandAction> commandActions = new ArrayList<>();
        CommandAction commandAction = new CommandAction();
        EcrData ecrData = new EcrData(null);
        ecrData.setTrack1("%track1%");
        ecrData.setTrack2("%track2%");
        ecrData.setTrack3("%track3%");
        details.setErc(ecrData);
        commandAction.setGoTo("FINISH");
        commandActions.add(commandAction);
        command.setCommand("ECR_RESULT");
        command.setStepId("ECR_RESULT");
        command.setDetails(details);
        command.setActions(commandActions);
        return command;
    }

    private Command getLocalReadCardCommandStep() {

        LocalReadCardCommand command = new LocalReadCardCommand();
        LocalReadCardCommandDetails details = new LocalReadCardCommandDetails();
        List<CommandAction> commandActions = new ArrayList<>();
        CommandAction commandAction = new CommandAction();
        // The only action leads to ECR_RESULT, the step id of the other built-in step.
        commandAction.setGoTo("ECR_RESULT");
        commandActions.add(commandAction);
        command.setCommand("LOCAL_READ_CARD");
        command.setStepId("LOCAL_READ_CARD");
        command.setActions(commandActions);
        command.setDetails(details);
        return command;
    }

    /**
     * goTo must not be null. Exactly these four keywords are handed to getReserveCommand; every
     * other value is looked up as a step id.
     */
    private boolean checkGoTo(String goTo) {
        return goTo.equals("RESTART")
                || goTo.equals("FINISH")
                || goTo.equals("REINIT")
                || goTo.equals("END_TRX");
    }

    private boolean needReinit(String goTo) {
        return goTo.equals("REINIT");
    }

    /**
     * Resolved new set vars followed by the old ones, with duplicates kept. Example: new
     * ERROR_CODE=05 and old ERROR_CODE=00 give [05, 00], and getSetVarValue and getEndTrxCommand
     * both read 05. Either input may be null or empty, and with both absent the result is an empty
     * list.
     */
    private List<SetVar> getResultSetVars(List<SetVar> newSetVars, List<SetVar> oldSetVars, Message message, Context context) {

        List<SetVar> resultSerVars = new ArrayList<>();
        List<SetVar> newFillSetVars = fillSetVars(newSetVars, message, context);
        if (newFillSetVars != null) {
            resultSerVars.addAll(newFillSetVars);
        }
        if (oldSetVars != null) {
            resultSerVars.addAll(oldSetVars);
        }
        return resultSerVars;
    }

    /**
     * RESTART returns the first step unchanged and keeps the flow running. FINISH, REINIT and
     * END_TRX lower the "is flow" preference and clear the cache, so the next call reloads the
     * flow from the database; REINIT returns no command.
     */
    private Command getReserveCommand(String goTo, ExecFlowCommandDetails details, List<SetVar> setVars, Context context, String stepId) {

        if (goTo.equals("RESTART")) {

            return details.getSteps().get(0);
        } else if (goTo.equals("FINISH")) {

            ExecFlowPrefDatabase.getInstance().setIsFlow(context, false);
            mainFlow = null;
            return getFinishCommand(stepId, details.getFlowId(), setVars);
        } else if (goTo.equals("REINIT")) {

            ExecFlowPrefDatabase.getInstance().setIsFlow(context, false);
            mainFlow = null;
            return null;
        } else if (goTo.equals("END_TRX")) {

            ExecFlowPrefDatabase.getInstance().setIsFlow(context, false);
            mainFlow = null;
            return getEndTrxCommand(setVars);
        } else {
            return null;
        }
    }

    /**
     * Reports the end as an EXEC_FLOW command naming the flow and the step that reached FINISH,
     * with all gathered set vars attached.
     */
    private FinishCommand getFinishCommand(String stepId, String flowId, List<SetVar> setVars) {

        FinishCommand finishCommand = new FinishCommand();
        FinishCommandDetails finishCommandDetails = new FinishCommandDetails();
        finishCommand.setCommand("EXEC_FLOW");
        finishCommandDetails.setStepId(stepId);
        finishCommandDetails.setFlowId(flowId);
        finishCommand.setDetails(finishCommandDetails);
        finishCommand.setSetVars(setVars);
        return finishCommand;
    }

    private EndTrxCommand getEndTrxCommand(List<SetVar> setVars) {

        EndTrxCommand endTrxCommand = new EndTrxCommand();
        EndTrxCommandDetails endTrxCommandDetails = new EndTrxCommandDetails();
        endTrxCommand.setCommand("END_TRX");

        String errorCode = null;
        String errorMessage = null;

        // When a name repeats, the first match wins here. Given the order from getResultSetVars,
        // that is the newer value. A name that is absent leaves the field at its default.
        for (SetVar setVar : setVars) {
            if (errorCode == null && setVar.getVar().equals("ERROR_CODE")) {
                errorCode = setVar.getValue();
            }
            if (errorMessage == null && setVar.getVar().equals("ERROR_MESSAGE")) {
                errorMessage = setVar.getValue();
            }
        }
        if (errorCode != null) endTrxCommandDetails.setErrCode(errorCode);
        if (errorMessage != null) endTrxCommandDetails.setErrMessage(errorMessage);
        endTrxCommand.setDetails(endTrxCommandDetails);
        return endTrxCommand;
    }

    /**
     * Returns the first step whose id equals goTo, after attaching the set vars and filling its
     * details; returns null when no id matches. Every step id must be non-null. The step object
     * belongs to details, the copy made by getMainFlow or getLocalFlow.
     */
    private Command getNextCommand(String goTo, ExecFlowCommandDetails details, List<SetVar> setVars, Context context) {

        for (int i = 0; i < details.getSteps().size(); i++) {

            if (details.getSteps().get(i).getStepId().equals(goTo)) {
                Command nextCommand = details.getSteps().get(i);
                nextCommand.setSetVars(setVars);
                nextCommand.setDetails(fillDetails(nextCommand.getDetails(), setVars, context));
                return nextCommand;
            }
        }
        return null;
    }

    /**
     * Resolves placeholder values in the action's set vars from message and returns them in order,
     * or null for null or empty input. Each SetVar is changed in place, and one whose placeholder
     * cannot be resolved keeps its wrapped value. message must be non-null since its class is
     * serialized.
     */
    private List<SetVar> fillSetVars(List<SetVar> setVars, Message message, Context context) {

        if (setVars == null || setVars.isEmpty()) {
            return null;
        }

        List<SetVar> fillSetVars = new ArrayList<>();

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();

        // Only @Expose fields are serialized, so only they can be looked up; Gson turns the
        // message into nested maps and lists for the searches below.
        String messageJson = gson.toJson(message, message.getClass());
        LinkedTreeMap<String, Object> map = gson.fromJson(messageJson, new TypeToken<LinkedTreeMap<String, Object>>() {
        }.getType());
        for (SetVar setVar : setVars) {

            String value = setVar.getValue();
            if (ShieldHelper.havePercents(value) || ShieldHelper.haveSharp(value)) {

                String newValue = null;
                if (ShieldHelper.havePercents(value)) {

                    newValue = getNewSetVarValuePercents(context, ShieldHelper.clearWrapper(value), map);
                }
                // When both checks pass, the sharp lookup runs second, and its result replaces the
                // percent result even when it is null.
                if (ShieldHelper.haveSharp(value)) {

                    newValue = getNewSetVarValueSharp(ShieldHelper.clearWrapper(value), message);
                }
                if (newValue != null) {
                    setVar.setValue(newValue);
                }
            }
            fillSetVars.add(setVar);
        }
        return fillSetVars;
    }

    /**
     * Sharp placeholders are read only from the form results of an ExecFormMessage, matched by
     * result id; any other message type, or no match, gives null.
     */
    private String getNewSetVarValueSharp(String value, Message message) {

        if (message instanceof ExecFormMessage) {

            List<ExecFormMessage.Result> results = ((ExecFormMessage) message).getResultsList();
            if (results != null) {

                for (ExecFormMessage.Result resultObject : results) {

                    if (value.equals(resultObject.getResultId())) {
                        return resultObject.getResultValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search, in field order, for a key whose value is a string. Lists are searched
     * only through their map elements, and a key holding a number or boolean never matches. A
     * level without the key returns checkSys's value, so a system name such as SYS_DATE still
     * resolves, and any non-null result from a nested level is returned at once.
     */
    private String getNewSetVarValuePercents(Context context, String value, LinkedTreeMap<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {

            if (entry.getValue() instanceof String) {
                if (entry.getKey().equals(value)) {

                    return entry.getValue().toString();
                }
            } else if (entry.getValue() instanceof ArrayList) {
                ArrayList<Object> list = (ArrayList<Object>) entry.getValue();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof LinkedTreeMap) {
                        String newValue = getNewSetVarValuePercents(context, value, (LinkedTreeMap) list.get(i));
                        if (newValue != null) return newValue;
                    }
                }
            }

            if (entry.getValue() instanceof LinkedTreeMap) {
                String newValue = getNewSetVarValuePercents(context, value, (LinkedTreeMap) entry.getValue());
                if (newValue != null) return newValue;
            }
        }
        return checkSys(context, value);
    }

    /**
     * The first five built-in names must match exactly; the last three need only be contained, so
     * "++SYS_RCPT_NO" also matches. Unknown names give null. Example: SYS_TIME gives the current
     * time as HH:mm:ss.
     */
    private String checkSys(Context context, String value) {

        if (value.equals("SYS_DATE")) {
            return getDate("yyyy-MM-dd");
        } else if (value.equals("SYS_TIME")) {
            return getDate("HH:mm:ss");
        } else if (value.equals("SYS_DATETIME")) {
            return getDate("yyyy-MM-dd HH:mm:ss");
        } else if (value.equals("SYS_SN")) {

            // Serial number comes from the terminal singleton.
            return AbstractTerminal.getInstance().getSN();

        } else if (value.equals("SYS_UUID")) {
            return UUID.randomUUID().toString();
        } else if (value.contains("SYS_RCPT_NO")) {

            // A "++" or "--" prefix changes the stored receipt number after the current one is read
            String receiptNumber = ReceiptNumberDatabase.getInstance().getRcptNo(context);
            if (value.startsWith("++")) {
                ReceiptNumberDatabase.getInstance().incrementRcptNo(context);
            } else if (value.startsWith("--")) {
                ReceiptNumberDatabase.getInstance().decrementRcptNo(context);
            }
            return receiptNumber;
        } else if (value.contains("SYS_TIMESTAMP")) {

            // Milliseconds since the epoch.
            return String.valueOf(System.currentTimeMillis());
        } else if (value.contains("SYS_STOPLISTS_TS")) {

            // Latest local update stamp of the stop lists, or "0" when the DAO returns null.
            String last = DatabaseService.getInstance().getService().stopListsDAO().getMaxLocalUpdate();
            if (last == null) {

                return "0";
            } else {
                return last;
            }
        } else {
            return null;
        }
    }

    private BaseCommandDetails fillDetails(BaseCommandDetails details, List<SetVar> setVars, Context context) {

        if (details == null) {
            return null;
        }

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();

        String messageJson = gson.toJson(details, details.getClass());
        LinkedTreeMap<String, Object> map = gson.fromJson(messageJson, new TypeToken<LinkedTreeMap<String, Object>>() {
        }.getType());
        fillMap(map, setVars, context);
        String resultJson = gson.toJson(map);
        return gson.fromJson(resultJson, details.getClass());
    }

    /**
     * Changes the map in place. String values go through findSetVarsValue, and maps, including
     * maps inside lists, are filled recursively; strings held directly in a list are left
     * unchanged.
     */
    private void fillMap(LinkedTreeMap<String, Object> map, List<SetVar> setVars, Context context) {

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof String) {
                entry.setValue(findSetVarsValue(entry.getValue().toString(), setVars, context));
            } else if (entry.getValue() instanceof ArrayList) {

                ArrayList<Object> list = (ArrayList<Object>) entry.getValue();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof LinkedTreeMap) {
                        fillMap((LinkedTreeMap) list.get(i), setVars, context);
                    }
                }
            }

            if (entry.getValue() instanceof LinkedTreeMap) {
                fillMap((LinkedTreeMap) entry.getValue(), setVars, context);
            }
        }
    }

    // Replaces %...% placeholders one by one until none is left or one cannot be resolved
    private String findSetVarsValue(String value, List<SetVar> setVars, Context context) {

        boolean fillAll = false;

        while (!fillAll) {
            if (ShieldHelper.havePercents(value)) {

                String shield = getShield(value);

                String setVarValue = getSetVarValue(ShieldHelper.clearWrapper(shield), setVars, context);
                // Stops at a placeholder with no value, or whose value contains the placeholder
                // itself, which would otherwise be replaced without end. In "%A%-%B%" with only B
                // known nothing changes, since the loop never gets past %A%. A value that holds a
                // further placeholder is resolved on the next pass.
                if (setVarValue == null || setVarValue.contains(shield)) {
                    fillAll = true;
                } else {
                    // replace changes every occurrence of the placeholder at once. Example: "%AMT%
                    // EUR" with AMT=100 becomes "100 EUR".
                    value = value.replace(shield, setVarValue);
                }
            } else {
                fillAll = true;
            }
        }
        return value;
    }

    /**
     * The first set var with that name wins, hence the new-before-old order from getResultSetVars;
     * unmatched names fall back to system values. Every var name must be non-null.
     */
    private String getSetVarValue(String clearWrapper, List<SetVar> setVars, Context context) {

        for (SetVar setVar : setVars) {

            if (setVar.getVar().equals(clearWrapper)) {
                return setVar.getValue();
            }
        }
        return checkSys(context, clearWrapper);
    }

    // Returns the first %...% placeholder in the value, including both percent signs
    private String getShield(String value) {

        String beginValue = value.substring(value.indexOf("%"));
        // Example: "a%X%b" gives "%X%". Without a second percent sign, indexOf returns -1, the end
        // index becomes 0 and the result is the empty string.
        String endValue = beginValue.substring(0,beginValue.indexOf("%", 1) + 1);
        return endValue;
    }

    /**
     * Formats the current time in the default locale and time zone, with a new SimpleDateFormat on
     * each call.
     */
    private String getDate(String format) {

        long timeStamp = System.currentTimeMillis();
        Date date = new Date(timeStamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return simpleDateFormat.format(date);
    }
}
