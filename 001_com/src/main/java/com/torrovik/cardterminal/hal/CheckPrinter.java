/*
 * Prints a receipt through the printer service in buffered mode. print splits the receipt text
 * into lines, and printStrings sends each line as text or as an image, switching bold on and off
 * with raw ESC E commands. Completion is reported through innerResultCallbcak: any of its methods
 * marks the job finished, and printInProgress reports false from then on. Image paths are resolved
 * against the context passed to the constructor, not the one passed to print.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.util.Log;

import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.torrovik.utils.logger.Logger;
import com.sunmi.peripheral.printer.InnerResultCallbcak;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CheckPrinter implements BaseCheckPrinter {

	private static final String TAG = CheckPrinter.class.getCanonicalName();

	private static final int MAX_LINES = 128;
	private static final byte ESC = 0x1B;

	/**
	 * Cleared when a print starts and set by any of the four result callbacks, whatever the
	 * outcome.
	 */
	private AtomicBoolean printingFinished = new AtomicBoolean(false);

	private Context context;
	private SunmiPrinterService sunmiPrinterService;

	private enum State {NORMAL, BOLD, IMAGE}

	public CheckPrinter(Context context, SunmiPrinterService sunmiPrinterService) {
		this.context = context;
		this.sunmiPrinterService = sunmiPrinterService;
	}

	private final InnerResultCallbcak innerResultCallbcak = new InnerResultCallbcak() {
		@Override
		public void onRunResult(boolean isSuccess) {
			Logger.instance().d(TAG, "isSuccess:" + isSuccess);
			printingFinished.set(true);
		}

		@Override
		public void onReturnString(String result) {
			Logger.instance().d(TAG, "result:" + result);
			printingFinished.set(true);
		}

		@Override
		public void onRaiseException(int code, String msg) {
			Logger.instance().e(TAG, "code:" + code + ",msg:" + msg);
			printingFinished.set(true);
		}

		@Override
		public void onPrintResult(int code, String msg) {
			Logger.instance().d(TAG, "code:" + code + ",msg:" + msg);
			printingFinished.set(true);
		}
	};

	@Override
	public void print(Context context, String receiptData) throws PrintException {
		printingFinished.set(false);
		try {
			// The lines are sent between enterPrinterBuffer and exitPrinterBufferWithCallback, and
			// only the exit call registers the completion callback.
			sunmiPrinterService.enterPrinterBuffer(true);
			// Splitting on CRLF with limit -1 keeps trailing empty lines, which printStrings then
			// skips; a bare LF does not split a line.
			printStrings(Arrays.asList(receiptData.split("\r\n", -1)));
			sunmiPrinterService.exitPrinterBufferWithCallback(true, innerResultCallbcak);
		} catch (RemoteException e) {
			Logger.instance().e(TAG, "Error print: " + Log.getStackTraceString(e));
			throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
		}
	}

	@Override
	public boolean printInProgress() {
		return !printingFinished.get();
	}

	@Override
	public boolean isPaperMissing() {
		try {
			// The paper status is read but discarded, so this always returns false; a
			// RemoteException is only logged.
			sunmiPrinterService.getPrinterPaper();
		} catch (RemoteException e) {
			Logger.instance().e(TAG, "Error isPaperMissing: " + Log.getStackTraceString(e));
		}
		return false;
	}

	@Override
	public void open() {

	}

	@Override
	public void close() {

	}

	// Line prefixes: '!' bold, '#' large font, '&' bold, '~' image file, '$' base64 image
	private void printStrings(List<String> data) throws RemoteException {
		for (String stringForPrint : data) {
			if (stringForPrint == null || stringForPrint.isEmpty()) {
				continue;
			}
			int textSize = 23;
			// Bold is reset at the start of every line so one line's bold does not carry into the
			// next.
			sunmiPrinterService.sendRAWData(boldOff(), null);
			// Prefixes are tested in this fixed order: '!#TOTAL' prints TOTAL in bold at size 40,
			// while '#!TOTAL' prints '!TOTAL' large but not bold.
			if (stringForPrint.startsWith("!")) {
				stringForPrint = stringForPrint.substring(1);
				sunmiPrinterService.sendRAWData(boldOn(), null);
			}

			if (stringForPrint.startsWith("#")) {
				stringForPrint = stringForPrint.substring(1);
				textSize = 40;
			}

			if (stringForPrint.startsWith("&")) {
				stringForPrint = stringForPrint.substring(1);
				sunmiPrinterService.sendRAWData(boldOn(), null);
			}

			if (stringForPrint.startsWith("~")) {
				// Every '~' is removed and the name trimmed, then resolved under conffiles in the
				// app files directory; a missing file prints nothing.
				String imageFile = stringForPrint.substring(1).replace("~", "").trim();
				imageFile = context.getFilesDir().getAbsolutePath() + "/conffiles/" + imageFile;
				if (new File(imageFile).exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(imageFile);
					sunmiPrinterService.printBitmap(bitmap, null);
				}
			} else if (stringForPrint.startsWith("$")) {
				String base64Image = stringForPrint.substring(1).replace("$", "").trim();
				// A string that does not decode to a bitmap is skipped without printing anything.
				Bitmap bitmap = BitmapUtils.initFromBase64(base64Image);
				if (bitmap != null) {
					sunmiPrinterService.printBitmap(bitmap, null);
				}
			} else {
				// textSize is 23 unless '#' set it to 40; the text goes out with an empty font
				// name and a trailing newline.
				sunmiPrinterService.printTextWithFont(stringForPrint + "\n", "", textSize, null);
			}
		}
	}

	private static byte[] boldOn() {
		// ESC E n sets emphasis from the lowest bit of n, so 0x0F turns bold on and 0 turns it
		// off.
		return new byte[]{ESC, 'E', 0x0F};
	}

	private static byte[] boldOff() {
		return new byte[]{ESC, 'E', 0};
	}

}
