/*
 * Builds and shows an error screen with three controls: the error code, the error message and a
 * continue button. The constructors fill in code and message and build one Option per control.
 * show then passes those options, with the timeout, to AbstractLogic's form 106.
 */
package com.sdk.common.utils;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;

import java.util.ArrayList;
import java.util.List;

public class ErrorForm {
    private int CODE_CONTROL_ID = 1;          //ID of the error code control
    private int MESSAGE_CONTROL_ID = 2;          //ID of the error message control
    private int CONTINUE_BUTTON_CONTROL_ID = 3;    //ID of the continue button control

    private String code;
    private String message;
    private int timeout;

    private ArrayList<Option> options = new ArrayList<>();

    public ErrorForm(String code, String message, int timeout) {
        this.code = code;
        // A null message becomes "", so the message control always gets a string.
        this.message = message == null ? "" : message;
        this.timeout = timeout;

        // code and message must be set before this list is built, because createOptionByControlId
        // reads them.
        options = new ArrayList<Option>() {{
            add(createOptionByControlId(CODE_CONTROL_ID));
            add(createOptionByControlId(MESSAGE_CONTROL_ID));
            add(createOptionByControlId(CONTINUE_BUTTON_CONTROL_ID));
        }};

    }

    public ErrorForm(ErrorCode code, String message, int timeout) {
        this(code.code(), message, timeout);
    }

    public ErrorForm(BaseCodeException exception, int timeout) {
        // The exception message is used as a Translator key, and the translated result is what the
        // form shows.
        this(exception.getErrorCode(), Translator.getInstance().get(exception.getMessage()), timeout);
    }

    public void show() {
        AbstractLogic.getInstance().showForm(106, options, timeout);
    }

    /**
     * Builds the option for a control of the error form.
     *
     * @param controlId Error code = 1; Error message = 2; Continue = 3
     * @return the option carrying the control's value
     */
    private Option createOptionByControlId(int controlId) {

        Option option = new Option() {{
            setControlId(String.valueOf(controlId));
            // The continue button gets no control type; the other two controls are marked STATIC.
            if (controlId != CONTINUE_BUTTON_CONTROL_ID) setControlType("STATIC");
        }};

        List<Option.Params> params = new ArrayList<>();
        params.add(new Option.Params() {{
            // Each control gets one parameter with ID "1"; the continue button's value stays
            // empty.
            String messageId = "1";
            String value = "";
            setParamId(messageId);
            if ( controlId == CODE_CONTROL_ID){
                value = code;
            } else if ( controlId == MESSAGE_CONTROL_ID){
                value = message;
            }
            setValue(value);
        }});

        option.setParams(params);
        return option;
    }
}
