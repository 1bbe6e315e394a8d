/*
 * Holds the id of the current command, a BEFORE/AFTER phase string for it, and a flag for the
 * PIN-entry screen. All of this is package-visible per-instance state.
 */
package com.sdk.common;

public abstract class CashboxLogicAdapter  {
    String currentCommandId = null;
    String currentCommandState = null;
    boolean isEnterPinFragment = false;

    /**
     * The flag maps true to "BEFORE" and false to "AFTER". Both fields stay null until the first
     * call.
     */
    public void setCurrentCommandState(String inputCurrentCommandId, boolean isBEFOREcommandState){
        currentCommandId = inputCurrentCommandId;
       if(isBEFOREcommandState){
           currentCommandState = "BEFORE";
       }else{
           currentCommandState = "AFTER";
       }
    }

    public String getCurrentCommandId(){
        return currentCommandId;
    }

    public String getCurrentCommandState(){
        return currentCommandState;
    }

    public boolean isEnterPinFragment(){
        return isEnterPinFragment;
    }

    public void setEnterPinFragment(boolean enterPinFragment){
        isEnterPinFragment = enterPinFragment;
    }
}
