/*
 * Maps the current command id and phase reported by AbstractLogic to a status code, and maps codes
 * back to enum constants or translated text. getCurrentState checks a fixed order of id and phase
 * pairs and falls back to the not-available code. Both the id and the phase must be non-null
 * whenever they are compared.
 */
package com.sdk.common;

public class LastStatMessageCode {
    public static MessageCode getCurrentState(){

        String currentCommandId = AbstractLogic.getInstance().getCurrentCommandId();
        String currentCommandState = AbstractLogic.getInstance().getCurrentCommandState();
        boolean isEnterPinFragment = AbstractLogic.getInstance().isEnterPinFragment();

        // && binds tighter than ||, so PIN entry is reported either for ENTER_PIN in phase BEFORE,
        // or whenever the PIN fragment flag is set, whatever the id.
        if (currentCommandId.equals("ENTER_PIN") && currentCommandState.equals("BEFORE") || isEnterPinFragment){
            return MessageCode.PIN_ENTRY_IS_NEEDED;
        } else if (currentCommandId.equals("IDLE") && currentCommandState.equals("BEFORE")){
            return MessageCode.STATUS_CODE_IS_NOT_AVAILABLE;
        }else if (currentCommandId.equals("READ_CARD") && currentCommandState.equals("AFTER")){
            return MessageCode.CARD_WAS_READ;
        }else if (currentCommandId.equals("BEGIN_EMV_TRX") && currentCommandState.equals("BEFORE")){
            return MessageCode.USE_A_CHIP_CARD;
        }else if (currentCommandId.equals("BEGIN_EMV_TRX") && currentCommandState.equals("AFTER")){
            return MessageCode.AUTH_IN_PROGRESS;
        }else if (currentCommandId.equals("PRINT") && currentCommandState.equals("BEFORE")){
            return MessageCode.PRINTING_RECEIPT;
        }

        return MessageCode.STATUS_CODE_IS_NOT_AVAILABLE;
    }

    /**
     * Codes 4, 7 and 8 are never returned by getCurrentState; they are reachable only through the
     * lookup methods.
     */
    public enum MessageCode{
        STATUS_CODE_IS_NOT_AVAILABLE(0),
        CARD_WAS_READ(1),
        USE_A_CHIP_CARD(2),
        AUTH_IN_PROGRESS(3),
        WAITING_FOR_CASHIER_ACTION(4),
        PRINTING_RECEIPT(5),
        PIN_ENTRY_IS_NEEDED(6),
        CARD_WAS_REMOVED(7),
        EMV_MULTI_AIDS(8);

        private final int value;

        MessageCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over all constants; an unknown value such as 9 returns null.
         */
        public static MessageCode fromIntValue(int value){
            for (MessageCode my : MessageCode.values()){
                if (my.getValue() == value){
                    return my;
                }
            }

            return null;
        }

        /**
         * Each code's translation key is its constant name, so the translator needs an entry per
         * name. Values outside 0 to 8 return null.
         */
        public static String stringFromIntValue(int value){

            if (value == MessageCode.STATUS_CODE_IS_NOT_AVAILABLE.value){
                return Translator.getInstance().get(MessageCode.STATUS_CODE_IS_NOT_AVAILABLE.name());
            } else if (value == MessageCode.CARD_WAS_READ.value){
                return Translator.getInstance().get(MessageCode.CARD_WAS_READ.name());
            }else if (value == MessageCode.USE_A_CHIP_CARD.value){
                return Translator.getInstance().get(MessageCode.USE_A_CHIP_CARD.name());
            }else if (value == MessageCode.AUTH_IN_PROGRESS.value){
                return Translator.getInstance().get(MessageCode.AUTH_IN_PROGRESS.name());
            }else if (value == MessageCode.WAITING_FOR_CASHIER_ACTION.value){
                return Translator.getInstance().get(MessageCode.WAITING_FOR_CASHIER_ACTION.name());
            }else if (value == MessageCode.PRINTING_RECEIPT.value){
                return Translator.getInstance().get(MessageCode.PRINTING_RECEIPT.name());
            }else if (value == MessageCode.PIN_ENTRY_IS_NEEDED.value){
                return Translator.getInstance().get(MessageCode.PIN_ENTRY_IS_NEEDED.name());
            }else if (value == MessageCode.CARD_WAS_REMOVED.value){
                return Translator.getInstance().get(MessageCode.CARD_WAS_REMOVED.name());
            }else if (value == MessageCode.EMV_MULTI_AIDS.value){
                return Translator.getInstance().get(MessageCode.EMV_MULTI_AIDS.name());
            }

            return null;
        }
    }
}
