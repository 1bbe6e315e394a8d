/*
 * Models an action as a GOTO target, an optional condition and a list of variable assignments, all
 * read and written by Gson under upper-case JSON keys. A Condition holds a type and a list of
 * Operands, and each Operand can hold its own nested operand list, so a condition forms a tree.
 * Each class has a copy constructor and copy(). CommandAction.copy() copies the SetVar list
 * element by element and copies the condition, and the Condition and Operand copies recurse
 * through getCopyOperands down every nesting level.
 */
package com.sdk.common.messages.aria.entities;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = false)
public class CommandAction {
    @Expose
    @SerializedName("GOTO")
    private String goTo;
    @Expose
    @SerializedName("CONDITION")
    private Condition condition;
    @Expose
    @SerializedName("SET_VARS")
    private List<SetVar> setVars;

    public CommandAction() {
    }

    /**
     * goTo is a String and is shared by reference. The condition is copied only when present, so a
     * null condition stays null in the copy.
     */
    public CommandAction(CommandAction commandAction) {
        this.goTo = commandAction.goTo;
        this.setVars = getCopySetVars(commandAction.setVars);
        if (commandAction.condition != null) {
            this.condition = commandAction.condition.copy();
        }
    }

    public CommandAction copy() {
        return new CommandAction(this);
    }

    /**
     * A null list maps to null rather than to an empty list, so an absent SET_VARS stays absent.
     * Each element is copied through SetVar.copy, so a null element in the list throws
     * NullPointerException.
     */
    private List<SetVar> getCopySetVars(List<SetVar> setVars) {
        if (setVars == null) return null;
        List<SetVar> copy = new ArrayList<>();
        for (SetVar variable : setVars) {
            copy.add(variable.copy());
        }
        return copy;
    }

    @Getter
    @Setter
    @Accessors(chain = false)
    public static class SetVar {
        @Expose
        @SerializedName("VAR")
        private String var;
        @Expose
        @SerializedName("VALUE")
        private String value;

        public SetVar() {
        }

        public SetVar(String var, String value) {
            this.var = var;
            this.value = value;
        }

        public SetVar(SetVar setVar) {
            this.var = setVar.var;
            this.value = setVar.value;
        }

        /**
         * A fresh Gson built with defaults does not filter on Expose, so both fields are written
         * under their SerializedName keys; for example SetVar("A", "1") gives
         * {"VAR":"A","VALUE":"1"}.
         */
        public String getJson() {
            return new GsonBuilder().create().toJson(this, this.getClass());
        }

        public SetVar copy() {
            return new SetVar(this);
        }
    }

    @Getter
    @Setter
    @Accessors(chain = false)
    public static class Condition {
        /**
         * Uses the Operand.Type enum, so a condition's type comes from the same constants as an
         * operand's type, such as AND or EQUAL.
         */
        @Expose
        @SerializedName("TYPE")
        private Operand.Type type;
        @Expose
        @SerializedName("OPERANDS")
        private List<Operand> operands;

        public Condition() {
        }

        public Condition(Condition condition) {
            this.type = condition.type;
            // The operand list is copied with Operand's private static helper, which is reachable
            // here because nested classes share private access inside the top-level class.
            this.operands = Operand.getCopyOperands(condition.operands);
        }

        public Condition copy() {
            return new Condition(this);
        }

        @Getter
        @Setter
        @Accessors(chain = false)
        public static class Operand {
            /**
             * Child operands make the condition a tree, and a copy walks that tree depth first,
             * going through the copy constructor and getCopyOperands at each level.
             */
            @Expose
            @SerializedName("OPERANDS")
            private List<Operand> operands;
            @Expose
            @SerializedName("TYPE")
            private Operand.Type type;
            @Expose
            @SerializedName("VALUE")
            private String value;
            @Expose
            @SerializedName("CONTROL_ID")
            private String controlId;
            @Expose
            @SerializedName("VAR")
            private String var;

            public Operand() {
            }

            public Operand(Operand operand) {
                this.operands = Operand.getCopyOperands(operand.operands);
                this.type = operand.type;
                this.value = operand.value;
                this.controlId = operand.controlId;
                this.var = operand.var;
            }

            public Operand copy() {
                return new Operand(this);
            }

            /**
             * Returns null for a null list. Otherwise it returns a new list holding a copy of each
             * operand, and each copy recurses into its own children, so an empty list gives a new
             * empty list.
             */
            private static List<Operand> getCopyOperands(List<Operand> operands) {
                if (operands == null) return null;
                List<Operand> copy = new ArrayList<>();
                for (Operand operand : operands) {
                    copy.add(operand.copy());
                }
                return copy;
            }

            /**
             * Gson maps each constant through its SerializedName string. The string passed to each
             * constant's constructor is not stored, so only that annotation and the constant name
             * affect the JSON.
             */
            public enum Type {
                @Expose
                @SerializedName("EQUAL")
                EQUAL("EQUAL"),
                @Expose
                @SerializedName("NOT_EQUAL")
                NOT_EQUAL("NOT_EQUAL"),
                @Expose
                @SerializedName("AND")
                AND("AND"),
                @Expose
                @SerializedName("OR")
                OR("OR"),
                @Expose
                @SerializedName("GT")
                GT("GT"),
                @Expose
                @SerializedName("GE")
                GE("GE"),
                @Expose
                @SerializedName("LT")
                LT("LT"),
                @Expose
                @SerializedName("LE")
                LE("LE"),
                @Expose
                @SerializedName("REGEX")
                REGEX("REGEX"),
                @Expose
                @SerializedName("ERR_CODE")
                ERR_CODE("ERR_CODE"),
                @Expose
                @SerializedName("VALUE")
                VALUE("VALUE"),
                @Expose
                @SerializedName("VAR")
                VAR("VAR"),
                @Expose
                @SerializedName("CONTROL")
                CONTROL("CONTROL");

                Type(String value) {

                }
            }
        }
    }
}
