/*
 * Prints a receipt. The text comes either straight from the details or from a stored XML template
 * filled in from the details' fields. The text is then printed for the requested number of copies.
 * On the Emulator flavor nothing reaches the printer; form 301 shows the text and the file name
 * taken from the first image line instead. In ECR mode the receipt is also passed to
 * AbstractLogic, and physical printing can be skipped. Template rendering walks XML pull events
 * with a stack of states: div opens a Line, field inserts a variable's value, fill adds a filler
 * block, and ifset or ifnotset push IGNORED to skip their content when the condition fails.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.messages.aria.details.PrintCommandDetails;
import com.sdk.common.messages.aria.entities.Line;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.PrintMessage;
import com.sdk.common.utils.FormatConverter;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrintCommand extends Command<PrintCommandDetails> {

    /**
     * Log tag used by print() for its info message.
     */
    private static final String TAG = PrintCommand.class.getCanonicalName();

    /**
     * Kind of a receipt line, chosen by its first character; only IMAGE is checked in this class.
     */
    private enum CheckLineState {
        NORMAL,
        BOLD,
        IMAGE,
        IMAGE_BASE64
    }

    public PrintCommand(PrintCommand command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        PrintMessage printMessage;
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        String text = getReceipt(context);
        if (AbstractLogic.getInstance().isECR()) {
            AbstractLogic.getInstance().addReceipt(text);
        }

        AbstractLogic.getInstance().showForm(104);

        // A parsed value of 0 is treated as one copy; a negative count runs the print loop zero
        // times and still reports OK.
        int copies = FormatConverter.strToInt(details.getCopies());
        if (copies == 0) {
            copies = 1;
        }

        ErrorCode errorCode;
        if (CommonConfig.getFlavor().equals("Emulator")) {
            String imageFileName = null;
            // The -1 limit keeps trailing empty lines; empty lines are skipped because
            // getCheckStateLine reads the first character.
            for (String stringItem : text.split("\r\n", -1)) {
                if (!stringItem.isEmpty()) {
                    if (getCheckStateLine(stringItem) == CheckLineState.IMAGE) {
                        // A line such as "~logo.bmp~" yields "logo.bmp": every tilde is removed,
                        // then the ends are trimmed.
                        imageFileName = stringItem.replaceAll("~", "").trim();
                        break;
                    }
                }
            }

            errorCode = ErrorCode.CommonErrors.ERROR_OK;
            // Effectively final copy, needed because the anonymous Params subclass below captures
            // it.
            String finalImageFileName = imageFileName;

            ArrayList<Option> options = new ArrayList<>();
            // The "check" control gets the whole receipt text under CHECK_VALUE, and "check_logo"
            // gets the image file name, which may be null when no line starts with '~'.
            options.add(createOptionCheck("check", new Option.Params() {{
                setParamId("CHECK_VALUE");
                setValue(text);
            }}));
            options.add(createOptionCheck("check_logo", new Option.Params() {{
                setParamId("FILE");
                setValue(finalImageFileName);
            }}));
            // Shows the emulated receipt for 30 seconds; the emulator path always reports OK.
            AbstractLogic.getInstance().showForm(301, options, 30 * 1000);
        } else {
            errorCode = print(context, text, copies);
        }

        printMessage = new PrintMessage();
        printMessage.setCommandId(details.getCommandId());
        printMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        printMessage.setErrorCode(errorCode.code());

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return printMessage;
    }

    /**
     * An explicit receipt in the details wins over a template. A missing template, or a parse
     * error, leaves an empty receipt.
     */
    private String getReceipt(Context context) {
        if (details.getReceipt() != null) {
            return details.getReceipt();
        }

        ExecFlowCommandDetails.Templates template = ExecFlowDatabase.getInstance()
                .getTemplate(getDetails().getTemplate());

        if (template != null) {
            try {
                return parseTemplate(template.getTemplateBody(), context);
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    private Option createOptionCheck(String controlName, Option.Params param) {
        Option option = new Option();

        // Builds a resource-style id such as "<applicationId>:id/check".
        option.setControlId(CommonConfig.getApplicationId() + ":id/" + controlName);

        option.setParams(new ArrayList<Option.Params>() {{
            add(param);
        }});

        return option;
    }

    /**
     * Reads charAt(0), so callers must pass a non-empty line.
     */
    private CheckLineState getCheckStateLine(String stringValue) {
        char firstChar = stringValue.charAt(0);
        switch (firstChar) {
            case '~':
                return CheckLineState.IMAGE;
            case '#':
            case '&':
            case '!':
                return CheckLineState.BOLD;
            case '$':
                return CheckLineState.IMAGE_BASE64;
            default:
                return CheckLineState.NORMAL;
        }
    }

    private ErrorCode print(Context context, String text, int copies) {
        ErrorCode ret = ErrorCode.CommonErrors.ERROR_OK;

        // Если это ECR, то необходимо проверить есть ли потребность печати чека на устройстве.
        if (AbstractLogic.getInstance().isECR() && !AbstractLogic.getInstance().isPrintChequeOnTerminal()) {
            Logger.instance().i(TAG, "Cheque not need print on terminal");
            return ret;
        }

        for (int i = 0; i < copies; i++) {
            // Paper is checked before each copy; the first missing paper or print error stops the
            // remaining copies and becomes the result.
            if (AbstractTerminal.getInstance().getPrinter().isPaperMissing()) {
                ret = PrinterErrors.ERROR_PRN_PAPEROUT;
                break;
            }

            try {
                AbstractTerminal.getInstance().getPrinter().print(context, text);
            } catch (PrintException e) {
                ret = e.getErrorCode();
                break;
            }

            // Runs between copies only: with copies = 3, form 177 shows for 2500 ms after the
            // first and second copies, then form 104 is shown again.
            if (i < copies - 1) {
                AbstractLogic.getInstance().showForm(177, null, 2500);
                AbstractLogic.getInstance().showForm(104);
            }
        }

        return ret;
    }

    @Override
    public Command copy() {
        return new PrintCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }

    /**
     * Parser context: DIV inside a div, FIELD inside a field, FILL inside a fill, IGNORED inside
     * an ifset or ifnotset whose condition failed.
     */
    enum State {
        FILL,
        FIELD,
        DIV,
        IGNORED
    }

    private String parseTemplate(String templateBody, Context context) throws XmlPullParserException, IOException {
        // Template variables are looked up in this map by name.
        Map<String, String> vars = ((PrintCommandDetails) getDetails()).getFieldsWithoutShield();

        XmlPullParserFactory factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        XmlPullParser xmlPullParser = null;
        try {
            xmlPullParser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        xmlPullParser.setInput(new StringReader(templateBody));

        List<Line> lines = new ArrayList<>();
        Line currentLine = null;
        // currentState mirrors the top of the stack, and is null outside every tracked tag.
        State currentState = null;
        Stack<State> states = new Stack<>();

        String TAG = "PRINT_RECEIPT";
        while (true) {
            try {
                // The loop ends only at END_DOCUMENT, with one next() call at the bottom of each
                // pass.
                if (xmlPullParser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            switch (xmlPullParser.getEventType()) {
                case XmlPullParser.END_TAG:
                    // Closing a div stores its finished line and leaves that context; inside an
                    // ignored region the start tag pushed nothing, so the end tag pops nothing.
                    if (isDivTag(xmlPullParser)) {
                        if (currentState != State.IGNORED) {
                            if (currentLine != null) lines.add(currentLine);
                            currentState = popStack(states);
                            currentLine = null;
                        }
                    } else if (isFieldTag(xmlPullParser)) {
                        if (currentState != State.IGNORED) {
                            currentState = popStack(states);
                        }
                    } else if (isFillTag(xmlPullParser)) {
                        if (currentState != State.IGNORED) {
                            currentState = popStack(states);
                        }
                    } else if (isIfSetTag(xmlPullParser)) {
                        if(currentState == State.IGNORED) {
                            currentState = popStack(states);
                        }
                    }

                    break;

                case XmlPullParser.TEXT:
                    // Text is kept only directly inside a div or a fill; text in a field is
                    // dropped, since a field's value comes from its id attribute.
                    if (currentLine != null && currentState != State.IGNORED) {
                        String text = xmlPullParser.getText();
                        if (text != null) {
                            if (currentState == State.DIV) {
                                currentLine.addTextBlock(new Line.TextBlock(text, Line.TextBlock.Type.TEXT));
                            } else if (currentState == State.FILL) {
                                currentLine.addTextBlock(new Line.TextBlock(text, Line.TextBlock.Type.FILL));
                            }
                        }
                    }

                    break;

                case XmlPullParser.START_TAG:
                    if (isDivTag(xmlPullParser)) {
                        if (currentState != State.IGNORED) {
                            // Each div starts a new Line whose style comes from the div's
                            // attributes.
                            currentLine = new Line();
                            parseDivTag(xmlPullParser, currentLine);
                            states.push(State.DIV);
                            currentState = State.DIV;
                        }
                    } else if (isFieldTag(xmlPullParser)) {
                        if (currentState != State.IGNORED) {
                            states.push(State.FIELD);
                            currentState = State.FIELD;
                            parseFieldTag(xmlPullParser, currentLine, vars);
                        }
                    } else if (isFillTag(xmlPullParser)) {
                        if (currentState != State.IGNORED) {
                            states.push(State.FILL);
                            currentState = State.FILL;
                        }
                    } else if (isIfSetTag(xmlPullParser)) {
                        // Inside an ignored region the condition is not evaluated, and IGNORED is
                        // pushed anyway so that the matching end tag has one state to pop.
                        boolean ignored = currentState == State.IGNORED || parseIfSetTag(xmlPullParser, vars);
                        if (ignored) {
                            states.push(State.IGNORED);
                            currentState = State.IGNORED;
                        }
                    }

                    break;
            }

            try {
                xmlPullParser.next();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Lines are rendered in document order, followed by five CRLF line breaks.
        StringBuilder builder = new StringBuilder();
        for (Line line : lines) {
            builder.append(line.buildLine(context));
        }
        builder.append("\r\n");
        builder.append("\r\n");
        builder.append("\r\n");
        builder.append("\r\n");
        builder.append("\r\n");

        return builder.toString();
    }

    /**
     * Returns true when the content should be skipped. For example, <ifset field="AMOUNT"> with
     * AMOUNT missing or "" gives true, and <ifnotset field="AMOUNT"> with AMOUNT "10" also gives
     * true.
     */
    private boolean parseIfSetTag(XmlPullParser xmlPullParser, Map<String, String> vars) {
        int count = xmlPullParser.getAttributeCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String attrName = xmlPullParser.getAttributeName(i);
                if ("field".equals(attrName)) {
                    String value = findValueFromMap(xmlPullParser.getAttributeValue(i), vars);
                    if ("ifset".equals(xmlPullParser.getName())) {
                        if (value == null || value.isEmpty()) {
                            return true;
                        }
                    } else if ("ifnotset".equals(xmlPullParser.getName())) {
                        if (value != null && !value.isEmpty()) {
                            return true;
                        }
                    }
                }
            }
        }

        // ignore == false
        return false;
    }

    /**
     * Pops the closing tag's state and returns the one now on top; an empty stack makes peek
     * throw, and that is turned into null for the top level.
     */
    private State popStack(Stack<State> states) {
        states.pop();
        State currentState = null;
        try {
            currentState = states.peek();
        } catch (Exception ex) {
            currentState = null;
        }

        return currentState;
    }

    /**
     * Only the id attribute is used; a missing or empty variable adds no block to the line.
     */
    private void parseFieldTag(XmlPullParser xmlPullParser, Line currentLine, Map<String, String> vars) {
        int count = xmlPullParser.getAttributeCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String attrName = xmlPullParser.getAttributeName(i);
                if ("id".equals(attrName)) {
                    String value = findValueFromMap(xmlPullParser.getAttributeValue(i), vars);
                    if(value != null && !value.isEmpty()) {
                        currentLine.addTextBlock(new Line.TextBlock(value, Line.TextBlock.Type.TEXT));
                    }
                }
            }
        }
    }

    private String findValueFromMap(String fieldName, Map<String, String> vars) {
        return vars.get(fieldName);
    }

    private void parseDivTag(XmlPullParser xmlPullParser, Line currentLine) {
        int count = xmlPullParser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attrName = xmlPullParser.getAttributeName(i);
            // Both big and tall set isBold, and a later one of them overrides an earlier one; any
            // value other than a case-insensitive "true" clears it.
            if ("big".equals(attrName) || "tall".equals(attrName)) {
                String value = xmlPullParser.getAttributeValue(i);
                boolean isBold = false;
                try {
                    isBold = Boolean.parseBoolean(value);
                } catch (Exception e) {
                }
                currentLine.isBold = isBold;
            }
            if ("fit".equals(attrName)) {
                String value = xmlPullParser.getAttributeValue(i);
                boolean multiline = false;
                try {
                    // Inverted: fit="true" gives a single-line layout, while fit="false" or any
                    // other value gives multiline.
                    multiline = !Boolean.parseBoolean(value);
                } catch (Exception e) {

                }
                currentLine.multiline = multiline;
            }
            if ("align".equals(attrName)) {
                String value = xmlPullParser.getAttributeValue(i);
                if (value != null) {
                    // An align value that Line.Align does not recognise keeps the line's existing
                    // alignment.
                    Line.Align align = Line.Align.get(value);
                    if (align != null) {
                        currentLine.align = align;
                    }
                }
            }
        }
    }

    private boolean isFillTag(XmlPullParser xmlPullParser) {
        String name = xmlPullParser.getName();
        return "fill".equals(name);
    }

    private boolean isFieldTag(XmlPullParser xmlPullParser) {
        String name = xmlPullParser.getName();
        return "field".equals(name);
    }

    private boolean isDivTag(XmlPullParser xmlPullParser) {
        String name = xmlPullParser.getName();
        return "div".equals(name);
    }

    private boolean isIfSetTag(XmlPullParser xmlPullParser) {
        String name = xmlPullParser.getName();
        return "ifset".equals(name) || "ifnotset".equals(name);
    }
}
