/*
 * Prints receipt text by splitting it into CRLF-separated lines and grouping consecutive lines by
 * style and font size. Each batch of up to 128 lines is rendered through PrintTemplate into
 * bitmaps, queued on the printer together with any images, and the queue is then started. open and
 * close toggle a stop flag, and print does nothing while it is set. printInProgress is set when
 * printing starts and cleared by the listener on finish or error. isPaperMissing returns a flag
 * that stays false in this code.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.util.Pair;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.torrovik.utils.logger.Logger;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.printer.AidlPrinterListener;
import com.topwise.cloudpos.aidl.printer.Align;
import com.topwise.cloudpos.aidl.printer.PrintTemplate;
import com.topwise.cloudpos.aidl.printer.TextUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility for checks printing
 */
public class CheckPrinter implements BaseCheckPrinter {

    private final String TAG = getClass().getCanonicalName();

    private AidlPrinter printer;

    // The maximum number of lines in one print batch
    private static final int MAX_LINES = 128;

    /**
     * Set by close and cleared by open; the initial value allows printing.
     */
    private boolean isStop = false;

    private boolean printInProgress = false;

    private boolean isPaperMissing = false;

    public CheckPrinter(AidlPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void print(Context context, String text) throws PrintException {
        if (!isStop) {
           try {
                printInProgress = true;
                // The limit -1 keeps trailing empty strings. For example, "a\r\nb\r\n" gives the
                // three lines "a", "b" and "", and the last one prints as a blank padded row.
                final List<String> linesList = Arrays.asList(text.split("\r\n", -1));
                fillPrinter(linesList, context);
                Logger.instance().i(TAG, "print = " + text);
                // Starts printing the bitmaps that fillPrinter queued; PrintTextListener later
                // clears printInProgress.
                printer.printRuiQueue(new PrintTextListener());
            } catch (RemoteException e) {
                // Any RemoteException while queuing or starting the print is reported as
                // ERROR_PRN_OVERHEAT.
                throw new PrintException(PrinterErrors.ERROR_PRN_OVERHEAT);
            }
        }
    }

    @Override
    public boolean printInProgress() {
        return printInProgress;
    }

    @Override
    public boolean isPaperMissing() {
        return isPaperMissing;
    }

    @Override
    public void open() {
        isStop = false;
    }

    @Override
    public void close() {
        isStop = true;
    }

    /**
     * Line prefixes: '!' bold 28, '#' bold 48, '&' bold at the default size, '~' an image file
     * under files/conffiles, '$' a base64 image. They are checked in this order, so "!&x" gives
     * bold at size 28. Consecutive lines with the same state and size share one StringBuilder. A new
     * group starts on a state or size change or on each image that was found, and the image is
     * queued in its place among the batch's text.
     */
    private void fillPrinter(List<String> stringsList, Context context) throws RemoteException {
        // Parallel lists: entry k of fontSizes and entry k of images belong to group k of strList,
        // and all three are cleared together at the end of each batch.
        List<Pair<State, StringBuilder>> strList = new ArrayList<>();
        List<Integer> fontSizes = new ArrayList<>();
        List<Bitmap> images = new ArrayList<>();
        State currState = State.NORMAL;
        int curLen = 0;
        // i counts every line so the last one can be detected, while curLen counts only the lines
        // in the current batch.
        int i = 0;
        State prevState = State.NORMAL;
        // The previous style starts as NORMAL at size 18, so a plain first line opens no group
        // through the change rule. The empty-list check below creates that first group instead.
        int prevFontSize = 18;
        for (String stringForPrint : stringsList) {
            i++;
            int fontSize = 18;
            currState = State.NORMAL;
            String fileName = "";
            Bitmap image = null;
            // Empty lines keep NORMAL at size 18 and print as 32 spaces.
            if (!stringForPrint.isEmpty()) {
                if (stringForPrint.charAt(0) == '!') {
                    stringForPrint = stringForPrint.substring(1);
                    currState = State.BOLD;
                    fontSize = 28;
                }
                if (stringForPrint.startsWith("#")) {
                    stringForPrint = stringForPrint.substring(1);
                    currState = State.BOLD;
                    fontSize = 48;
                }
                if (stringForPrint.startsWith("&")) {
                    stringForPrint = stringForPrint.substring(1);
                    currState = State.BOLD;
                }
                if (stringForPrint.startsWith("~")) {
                    // The file name is the text after '~', with every other '~' removed and the
                    // result trimmed, resolved under the app's files directory in conffiles. If
                    // the file is missing, fileName becomes null.
                    fileName = stringForPrint.substring(1);
                    fileName = fileName.replace("~","").trim();
                    stringForPrint = "";
                    fileName = context.getFilesDir().getAbsolutePath() + "/conffiles/" + fileName;
                    currState = State.IMAGE;
                    if (new File(fileName).exists()) {
                        image = BitmapFactory.decodeFile(fileName);
                    } else {
                        fileName = null;
                    }
                }
                String base64Image = null;
                // A '$' prefix is checked only after the other prefixes are removed. Every '$' is
                // stripped before decoding, and a failed decode sets fileName to null.
                if (!stringForPrint.isEmpty() && stringForPrint.charAt(0) == '$') {
                    base64Image = stringForPrint.substring(1).replace("$","").trim();
                    Bitmap bitmap = BitmapUtils.initFromBase64(base64Image);
                    stringForPrint = "";
                    currState = State.IMAGE;
                    if (bitmap != null) {
                        fileName = "";
                        image = bitmap;
                    } else {
                        fileName = null;
                    }
                }
            }
            // Each found image opens its own group, even right after another image. An image that
            // was not found opens a group only when the style or size changes, and that group adds
            // nothing to the print.
            if (currState == State.IMAGE && fileName != null) {
                strList.add(new Pair(currState, new StringBuilder()));
            } else if (currState != prevState || fontSize != prevFontSize) {
               strList.add(new Pair(currState, new StringBuilder()));
            }
            if (strList.size() == 0) {
                strList.add(new Pair(currState, new StringBuilder()));
            }
            // Only a newly opened group records a size and an image. A line that joins an existing
            // group keeps the values of the group's first line.
            if (fontSizes.size() < strList.size()) {
                fontSizes.add(fontSize);
                images.add(image);
            }
            if (currState != State.IMAGE) {
                strList.get(strList.size() - 1).second.append(stringForPrint);
                // Lines shorter than 32 characters are padded to 32, and each line ends with a
                // newline. For example, 20 characters get 12 spaces.
                if (stringForPrint.length() < 32) {
                    strList.get(strList.size() - 1).second.append(getSpaces(stringForPrint));
                }
                strList.get(strList.size() - 1).second.append("\n");
            }
            curLen++;
            prevState = currState;
            prevFontSize = fontSize;
            // A batch ends at 128 lines or at the last line. For example, 300 lines are printed as
            // batches of 128, 128 and 44.
            if (curLen == MAX_LINES || (curLen < MAX_LINES && i == stringsList.size())) {
                // The shared template is cleared so that this batch does not carry over text from
                // earlier calls.
                PrintTemplate printTemplate = PrintTemplate.getInstance();
                printTemplate.clear();
                Typeface typeface;
                String[] splitString;
                for (Pair<State, StringBuilder> pair : strList) {
                    int groupFontSize = fontSizes.get(strList.indexOf(pair));
                    Bitmap groupImage = images.get(strList.indexOf(pair));
                    if (groupImage != null) {
                        // The text rendered so far is queued before the image, in receipt order.
                        if (strList.indexOf(pair) > 0) {
                            printer.addRuiImage(printTemplate.getPrintBitmap(), 0);
                            printTemplate.clear();
                        }
                        printer.addRuiImage(groupImage, 0);
                    }
                    splitString = pair.second.toString().split("\n");
                    for (String s: splitString) {
                        if (pair.first == State.BOLD) {
                            // The Courier font is loaded from assets again for every row, and the
                            // typeface is set before each row is added.
                            typeface = Typeface.createFromAsset(context.getAssets(), "cour_bold.ttf");
                            printTemplate.setTypeface(typeface);
                            // Each group keeps the size of its lines. Bold rows use one point less.
                            printTemplate.add(new TextUnit(s, groupFontSize - 1, Align.CENTER));
                        } else {
                            typeface = Typeface.createFromAsset(context.getAssets(), "cour.ttf");
                            printTemplate.setTypeface(typeface);
                            printTemplate.add(new TextUnit(s, groupFontSize, Align.CENTER));
                        }
                    }

                }
                // The batch's text after its last image is rendered into one bitmap and queued.
                printer.addRuiImage(printTemplate.getPrintBitmap(), 0);
                // Cleared only by PrintTextListener once the whole queue finishes or fails.
                printInProgress = true;
                // The next batch starts empty.
                strList.clear();
                fontSizes.clear();
                images.clear();
                curLen = 0;
            }
        }
    }

    /**
     * Returns 32 minus the length in spaces, for example 20 spaces for a 12-character line, and
     * none for lines of 32 or more.
     */
    private StringBuilder getSpaces(String stringForPrint) {
        StringBuilder space = new StringBuilder();
        for (int i = stringForPrint.length(); i < 32; i++) {
            space.append(" ");
        }
        return space;
    }

    /**
     * NORMAL and BOLD groups carry text; IMAGE groups carry only their bitmap.
     */
    private enum State {
        NORMAL,
        BOLD,
        IMAGE
    }

    /**
     * Both a finish and an error clear printInProgress; the error code is not kept, so
     * isPaperMissing is never updated here.
     */
    class PrintTextListener  extends AidlPrinterListener.Stub {

        @Override
        public void onPrintFinish() throws RemoteException {
            printInProgress = false;
        }

        @Override
        public void onError(int i) throws RemoteException {
            printInProgress = false;
        }
    }


}
