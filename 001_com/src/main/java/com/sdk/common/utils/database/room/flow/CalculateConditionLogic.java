/*
 * Evaluates a nested condition tree from a command action against a terminal message and a list of
 * set variables, and gives one boolean. calculateCondition walks the top-level operands. Groups
 * whose children have their own operand lists recurse through calculateOperands. Groups of leaf
 * operands become an Operator, which calculateResult resolves as one comparison. Each side of a
 * comparison may be an error code from the message, a form control result from an ExecFormMessage,
 * a named variable or a literal value, and group results are joined by AND or OR. All methods are
 * static and keep no state between calls.
 */
package com.sdk.common.utils.database.room.flow;

import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.ExecFormMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.utils.database.room.flow.entities.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only calculateCondition is public; the other methods are its steps.
 */
public class CalculateConditionLogic {

    /**
     * A null condition means no constraint, so it passes. Each operand that has children is
     * evaluated and its result collected. An operand without children means the condition's own
     * operands are the two sides of a single comparison; that comparison is evaluated at once and
     * its result returned directly.
     */
    public static boolean calculateCondition(CommandAction.Condition condition, Message message, List<CommandAction.SetVar> setVars) {
        if (condition == null) {
            return true;
        }
        List<CommandAction.Condition.Operand> operands = condition.getOperands();
        List<Boolean> results = new ArrayList<>();
        for (CommandAction.Condition.Operand operand : operands) {
            List<CommandAction.Condition.Operand> childOperands = operand.getOperands();
            if (childOperands != null && !childOperands.isEmpty()) {
                // Only the first child is checked for depth. If it has its own operand list, even
                // an empty one, the whole operand is treated as a nested group; otherwise its
                // children are the sides of one comparison.
                List<CommandAction.Condition.Operand> subChildOperands = childOperands.get(0).getOperands();
                if (subChildOperands != null) {
                    results.add(calculateOperands(operand, message, setVars));
                } else {
                    Boolean lastResult = calculateResult(new Operator(operand.getType(), childOperands), message, setVars);
                    // A null result means none of the three checks recognised the side types. Such
                    // an operand is dropped rather than counted as false, so it has no effect on
                    // AND or OR.
                    if (lastResult != null) {
                        results.add(lastResult);
                    }
                }
            } else {
                // Here the condition itself is a leaf comparison, typed by the condition. The
                // return leaves the loop on the first childless operand, so later operands are not
                // visited.
                Boolean lastResult = calculateResult(new Operator(condition.getType(), operands), message, setVars);
                if (lastResult != null) {
                    return lastResult;
                } else {
                    return false;
                }
            }
        }
        // If every operand was dropped, the condition fails. With results, [true, false] under AND
        // gives false and under OR gives true.
        if (!results.isEmpty()) {
            return calculateLogicResult(results, condition.getType());
        }
        return false;
    }

    /**
     * Same walk as calculateCondition one level down, using the group operand's own type as the
     * AND/OR joiner or comparison type; recursion depth follows the nesting of the tree. The only
     * caller passes operands whose children are non-null and non-empty.
     */
    private static boolean calculateOperands(CommandAction.Condition.Operand mainOperand, Message message, List<CommandAction.SetVar> setVars) {
        List<CommandAction.Condition.Operand> operands = mainOperand.getOperands();
        List<Boolean> results = new ArrayList<>();
        for (CommandAction.Condition.Operand operand : operands) {
            List<CommandAction.Condition.Operand> childOperands = operand.getOperands();
            if (childOperands != null && !childOperands.isEmpty()) {
                List<CommandAction.Condition.Operand> subChildOperands = childOperands.get(0).getOperands();
                if (subChildOperands != null) {
                    results.add(calculateOperands(operand, message, setVars));
                } else {
                    Boolean lastResult = calculateResult(new Operator(operand.getType(), childOperands), message, setVars);
                    if (lastResult != null) {
                        results.add(lastResult);
                    }
                }
            } else {
                // A childless operand here means this group is itself one comparison, typed by
                // mainOperand, and its result ends the group.
                Boolean lastResult = calculateResult(new Operator(mainOperand.getType(), operands), message, setVars);
                if (lastResult != null) {
                    return lastResult;
                } else {
                    return false;
                }
            }
        }
        if (!results.isEmpty()) {
            return calculateLogicResult(results, mainOperand.getType());
        }
        return false;
    }

    /**
     * Checks run in a fixed order and the first non-null answer wins: error code before control,
     * and control before variable. A pair such as ERR_CODE with CONTROL is therefore settled as
     * false by checkErrorResult and never reaches the control lookup. The result is null only when
     * none of the three kinds appears, or when a control id is not found and no VAR side is
     * present.
     */
    private static Boolean calculateResult(Operator operator, Message message, List<CommandAction.SetVar> setVars) {
        Boolean errorResult = checkErrorResult(operator, message);
        if (errorResult != null) {
            return errorResult;
        }
        Boolean controlResult = checkControlResult(operator, message, setVars);
        if (controlResult != null) {
            return controlResult;
        }
        Boolean varResult = checkVarResult(operator, message, setVars);
        if (varResult != null) {
            return varResult;
        }
        return null;
    }

    /**
     * Returns null when neither side is VAR, so calculateResult can report no match; otherwise it
     * always gives a boolean. The two blocks are plain ifs, not else-ifs, so a VAR-to-VAR pair is
     * settled in the first block. A VAR paired with a control id that the message lacks, or with a
     * type not handled here, falls through to false.
     */
    private static Boolean checkVarResult(Operator operator, Message message, List<CommandAction.SetVar> setVars) {
        if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VAR || operator.getSecondType() == CommandAction.Condition.Operand.Type.VAR) {
            if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VAR) {
                // An unknown variable name yields getSetVar's placeholder rather than null, so
                // getValue can be called without a null check.
                CommandAction.SetVar firstSetVar = CalculateConditionLogic.getSetVar(operator.getFirstVar(), setVars);
                if (operator.getSecondType() == CommandAction.Condition.Operand.Type.VALUE) {
                    return calculateComparisonResult(operator.getOperand(), firstSetVar.getValue(), operator.getValue());
                } else if (operator.getSecondType() == CommandAction.Condition.Operand.Type.CONTROL) {
                    ExecFormMessage.Result controlResult = CalculateConditionLogic.getControlResult(operator.getControlId(), message);
                    if (controlResult != null) {
                        return calculateComparisonResult(operator.getOperand(), firstSetVar.getValue(), controlResult.getResultValue());
                    }
                } if (operator.getSecondType() == CommandAction.Condition.Operand.Type.VAR) {
                    CommandAction.SetVar secondSetVar = CalculateConditionLogic.getSetVar(operator.getSecondVar(), setVars);
                    return calculateComparisonResult(operator.getOperand(), firstSetVar.getValue(), secondSetVar.getValue());
                }
            } if (operator.getSecondType() == CommandAction.Condition.Operand.Type.VAR) {
                CommandAction.SetVar secondSetVar = CalculateConditionLogic.getSetVar(operator.getSecondVar(), setVars);
                if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VALUE) {
                    return calculateComparisonResult(operator.getOperand(), operator.getValue(), secondSetVar.getValue());
                } else if (operator.getFirstType() == CommandAction.Condition.Operand.Type.CONTROL) {
                    ExecFormMessage.Result controlResult = CalculateConditionLogic.getControlResult(operator.getControlId(), message);
                    if (controlResult != null) {
                        return calculateComparisonResult(operator.getOperand(), controlResult.getResultValue(), secondSetVar.getValue());
                    }
                } if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VAR) {
                    CommandAction.SetVar firstSetVar = CalculateConditionLogic.getSetVar(operator.getFirstVar(), setVars);
                    return calculateComparisonResult(operator.getOperand(), firstSetVar.getValue(), secondSetVar.getValue());
                }
            }
        } else {
            return null;
        }
        return false;
    }

    /**
     * The control is looked up once through getControlId, whichever side is CONTROL, so only that
     * one id is used even when both sides are controls. A missing control gives null, which lets
     * calculateResult try the variable check next. A found control paired with anything other than
     * VALUE or VAR, such as another CONTROL, gives false.
     */
    private static Boolean checkControlResult(Operator operator, Message message, List<CommandAction.SetVar> setVars) {
        if (operator.getFirstType() == CommandAction.Condition.Operand.Type.CONTROL || operator.getSecondType() == CommandAction.Condition.Operand.Type.CONTROL) {
            ExecFormMessage.Result controlResult = CalculateConditionLogic.getControlResult(operator.getControlId(), message);
            if (controlResult != null) {
                if (operator.getFirstType() == CommandAction.Condition.Operand.Type.CONTROL) {
                    if (operator.getSecondType() == CommandAction.Condition.Operand.Type.VALUE) {
                        return calculateComparisonResult(operator.getOperand(), controlResult.getResultValue(), operator.getValue());
                    } else if (operator.getSecondType() == CommandAction.Condition.Operand.Type.VAR) {
                        CommandAction.SetVar setVar = CalculateConditionLogic.getSetVar(operator.getSecondVar(), setVars);
                        return calculateComparisonResult(operator.getOperand(), controlResult.getResultValue(), setVar.getValue());
                    }
                } if (operator.getSecondType() == CommandAction.Condition.Operand.Type.CONTROL) {
                    if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VALUE) {
                        return calculateComparisonResult(operator.getOperand(), operator.getValue(), controlResult.getResultValue());
                    } else if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VAR) {
                        CommandAction.SetVar setVar = CalculateConditionLogic.getSetVar(operator.getFirstVar(), setVars);
                        return calculateComparisonResult(operator.getOperand(), setVar.getValue(), controlResult.getResultValue());
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return false;
    }

    /**
     * Only ERR_CODE against VALUE, in either order, is compared with the message's error code. Any
     * other partner for ERR_CODE yields false, and no ERR_CODE side yields null. Side order is
     * kept, so for REGEX the literal is the pattern only when ERR_CODE comes first.
     */
    private static Boolean checkErrorResult(Operator operator, Message message) {
        if (operator.getFirstType() == CommandAction.Condition.Operand.Type.ERR_CODE || operator.getSecondType() == CommandAction.Condition.Operand.Type.ERR_CODE) {
            if (operator.getFirstType() == CommandAction.Condition.Operand.Type.ERR_CODE && operator.getSecondType() == CommandAction.Condition.Operand.Type.VALUE) {
                return calculateComparisonResult(operator.getOperand(), message.getErrorCode(), operator.getValue());
            } else  if (operator.getSecondType() == CommandAction.Condition.Operand.Type.ERR_CODE && operator.getFirstType() == CommandAction.Condition.Operand.Type.VALUE) {
                return calculateComparisonResult(operator.getOperand(), operator.getValue(), message.getErrorCode());
            }
        } else {
            return null;
        }
        return false;
    }

    /**
     * A null on either side gives false for every comparison type, including NOT_EQUAL. Equality
     * is exact string comparison, so "5" and "05" count as NOT_EQUAL, while the numeric cases
     * parse both as 5 once past the marker checks.
     */
    private static boolean calculateComparisonResult(CommandAction.Condition.Operand.Type operand, String firstValue, String secondValue) {
        if (firstValue != null && secondValue != null) {
            switch (operand) {
                case EQUAL:
                    return firstValue.equals(secondValue);
                case NOT_EQUAL:
                    return !firstValue.equals(secondValue);
                case GT:
                    // Numbers are compared only when both sides are non-empty and have neither of
                    // the markers ShieldHelper checks for; otherwise the result is false.
                    // Other non-integer text or values outside the int range also give false.
                    if (!firstValue.isEmpty() && !secondValue.isEmpty() && !ShieldHelper.havePercents(firstValue) && !ShieldHelper.havePercents(secondValue) && !ShieldHelper.haveSharp(firstValue) && !ShieldHelper.haveSharp(secondValue)) {
                        try {
                            // Values are compared as numbers, not as text: "10" against "9" gives
                            // true here, though "10" sorts before "9" as a string.
                            return Integer.parseInt(firstValue) > Integer.parseInt(secondValue);
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    }
                    return false;
                case GE:
                    if (!firstValue.isEmpty() && !secondValue.isEmpty() && !ShieldHelper.havePercents(firstValue) && !ShieldHelper.havePercents(secondValue) && !ShieldHelper.haveSharp(firstValue) && !ShieldHelper.haveSharp(secondValue)) {
                        try {
                            return Integer.parseInt(firstValue) >= Integer.parseInt(secondValue);
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    }
                    return false;
                case LT:
                    if (!firstValue.isEmpty() && !secondValue.isEmpty() && !ShieldHelper.havePercents(firstValue) && !ShieldHelper.havePercents(secondValue) && !ShieldHelper.haveSharp(firstValue) && !ShieldHelper.haveSharp(secondValue)) {
                        try {
                            return Integer.parseInt(firstValue) < Integer.parseInt(secondValue);
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    }
                    return false;
                case LE:
                    if (!firstValue.isEmpty() && !secondValue.isEmpty() && !ShieldHelper.havePercents(firstValue) && !ShieldHelper.havePercents(secondValue) && !ShieldHelper.haveSharp(firstValue) && !ShieldHelper.haveSharp(secondValue)) {
                        try {
                            return Integer.parseInt(firstValue) <= Integer.parseInt(secondValue);
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    }
                    return false;
                // The second value is the pattern, and find() succeeds on a match anywhere in the
                // first value: pattern "ab" on "xaby" is true. A malformed pattern throws
                // PatternSyntaxException, which is not caught here.
                case REGEX:
                    Pattern pattern = Pattern.compile(secondValue);
                    Matcher matcher = pattern.matcher(firstValue);
                    return matcher.find();
                // Operand types with no case here, such as AND or OR, compare as false.
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Any type other than AND or OR gives false, and so does a null or empty list. Each loop stops
     * at the first element that decides the result. Elements are unboxed, and the callers here
     * only add non-null values.
     */
    private  static boolean calculateLogicResult(List<Boolean> results, CommandAction.Condition.Operand.Type type) {
        if (results != null && !results.isEmpty()) {
            if (type == CommandAction.Condition.Operand.Type.AND) {
                for (int i = 0; i < results.size(); i++) {
                    if (!results.get(i)) {
                        return false;
                    }
                }
                return true;
            } else if (type == CommandAction.Condition.Operand.Type.OR) {
                for (int i = 0; i < results.size(); i++) {
                    if (results.get(i)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Only an ExecFormMessage carries control results. Any other message, a null result list or an
     * id with no match returns null, which callers treat as not found. With duplicate ids, the
     * first in list order is used.
     */
    private static ExecFormMessage.Result getControlResult(String controlId, Message message) {
        if (message instanceof ExecFormMessage) {
            ExecFormMessage execFormMessage = (ExecFormMessage) message;
            List<ExecFormMessage.Result> results = execFormMessage.getResultsList();
            if (results != null) {
                for (ExecFormMessage.Result resultObject : results) {
                    if (controlId.equals(resultObject.getResultId())) {
                        return resultObject;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches the exact var name and returns the first match in list order. A null name, a null
     * list or no match gives a new SetVar built from two empty strings rather than null, so
     * comparisons go ahead with that placeholder instead of failing.
     */
    private static CommandAction.SetVar getSetVar(String var, List<CommandAction.SetVar> setVars) {
        if (var != null && setVars != null) {
            for (int i = 0; i < setVars.size(); i++) {
                if (setVars.get(i).getVar().equals(var)) {
                    return setVars.get(i);
                }
            }
            return new CommandAction.SetVar("", "");
        } else {
            return new CommandAction.SetVar("", "");
        }
    }
}
