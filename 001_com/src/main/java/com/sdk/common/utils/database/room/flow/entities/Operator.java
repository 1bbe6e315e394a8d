package com.sdk.common.utils.database.room.flow.entities;

import com.sdk.common.messages.aria.entities.CommandAction;

import java.util.List;

/**
 * One comparison of a flow condition: the comparison type and its two sides, the first two
 * operands. A side is a VALUE, a VAR, a CONTROL or the ERR_CODE of the last message.
 */
public class Operator {

    private final CommandAction.Condition.Operand.Type operand;
    private final CommandAction.Condition.Operand first;
    private final CommandAction.Condition.Operand second;

    public Operator(CommandAction.Condition.Operand.Type operand, List<CommandAction.Condition.Operand> operands) {
        this.operand = operand;
        this.first = operands.size() > 0 ? operands.get(0) : null;
        this.second = operands.size() > 1 ? operands.get(1) : null;
    }

    public CommandAction.Condition.Operand.Type getOperand() {
        return operand;
    }

    public CommandAction.Condition.Operand.Type getFirstType() {
        return first != null ? first.getType() : null;
    }

    public CommandAction.Condition.Operand.Type getSecondType() {
        return second != null ? second.getType() : null;
    }

    public String getFirstVar() {
        return first != null ? first.getVar() : null;
    }

    public String getSecondVar() {
        return second != null ? second.getVar() : null;
    }

    /**
     * Value of the side whose type is VALUE.
     */
    public String getValue() {
        return sideOf(CommandAction.Condition.Operand.Type.VALUE) != null ? sideOf(CommandAction.Condition.Operand.Type.VALUE).getValue() : null;
    }

    /**
     * Control id of the side whose type is CONTROL.
     */
    public String getControlId() {
        return sideOf(CommandAction.Condition.Operand.Type.CONTROL) != null ? sideOf(CommandAction.Condition.Operand.Type.CONTROL).getControlId() : null;
    }

    private CommandAction.Condition.Operand sideOf(CommandAction.Condition.Operand.Type type) {
        if (first != null && first.getType() == type) return first;
        if (second != null && second.getType() == type) return second;
        return null;
    }
}
