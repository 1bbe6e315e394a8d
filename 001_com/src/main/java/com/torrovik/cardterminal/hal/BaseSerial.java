/*
 * Abstract serial port base with an error-code enum and enums for line settings. The final open
 * method stores the chosen port, then calls initPort and then initOpen, so a subclass always sees
 * the port before it applies baud rate, data bits, parity and stop bits. Reads take a length, an
 * optional wait time and an optional Terminator.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public abstract class BaseSerial {
	
	/**
	 * Error codes for the serial module; code() folds the module number and this code into one
	 * decimal string.
	 */
	public enum SerialErrors implements ErrorCode {
		SERIAL_NOT_AVAILABLE(1),
		SERIAL_CANNOT_OPEN(2),
		SERIAL_INVALID_PARAMS(3),
		SERIAL_NOT_OPENED(4),
		SERIAL_READ_WRITE_ERROR(5),
		SERIAL_TIMEOUT(6);

		private final int code;

		private SerialErrors(int code) {
			this.code = code;
		}

		@Override
		public ErrorModules getModuleCode() {
			return ErrorModules.MODULE_SERIAL;
		}

		@Override
		public int getValue() {
			return code;
		}

		@Override
		public String code() {
			// The module value fills the thousands and the error code the units: a module value of
			// 3 with SERIAL_TIMEOUT (6) gives "3006". Codes stay distinct only while error values
			// remain below 1000.
			return String.valueOf((getModuleCode().getValue() * 1000) + getValue());
		}
	}

	public enum Parity {
		NO (0),
		EVEN (1),
		ODD(2);

		private final int value;

		private Parity(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Linear scan over the constants; an unknown value such as 5 returns null rather than
		 * throwing, so callers must check the result.
		 */
		public static Parity fromIntValue(int value) {
			for (Parity my : Parity.values()) {
				if (my.getValue() == value) {
					return my;
				}
			}

			return null;
		}
	}

	/**
	 * Each value equals the actual number of data bits, so fromIntValue(8) returns DATA_BITS_8 and
	 * anything outside 5 to 8 returns null.
	 */
	public enum DataBits {
		DATA_BITS_5(5),
		DATA_BITS_6(6),
		DATA_BITS_7(7),
		DATA_BITS_8(8);

		private final int value;

		private DataBits(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static DataBits fromIntValue(int value) {
			for (DataBits my : DataBits.values()) {
				if (my.getValue() == value) {
					return my;
				}
			}

			return null;
		}
	}


	public enum StopBits {
		STOP_BITS_1 (1),
		STOP_BITS_2 (2),
		/**
		 * The value 3 is a code, not a bit count: fromIntValue(3) yields STOP_BITS_1_5, while 1.5
		 * cannot be expressed as an int.
		 */
		STOP_BITS_1_5 (3);

		private final int value;

		private StopBits(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static StopBits fromIntValue(int value) {
			for (StopBits my : StopBits.values()) {
				if (my.getValue() == value) {
					return my;
				}
			}

			return null;
		}
	}

	/**
	 * Each value is the rate itself. The declaration order puts 56000 before 19200, so ordinal()
	 * and values() order do not follow speed.
	 */
	public enum BaudRate {
		BAUD_RATE_110 (110),
		BAUD_RATE_300 (300),
		BAUD_RATE_600 (600),
		BAUD_RATE_1200 (1200),
		BAUD_RATE_2400 (2400),
		BAUD_RATE_4800 (4800),
		BAUD_RATE_9600 (9600),
		BAUD_RATE_14400 (14400),
		BAUD_RATE_56000 (56000),
		BAUD_RATE_19200 (19200),
		BAUD_RATE_38400 (38400),
		BAUD_RATE_57600 (57600),
		BAUD_RATE_115200 (115200),
		BAUD_RATE_230400 (230400);

		private final int value;

		private BaudRate(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Only exact rates match: 9600 returns BAUD_RATE_9600, while 10000 returns null.
		 */
		public static BaudRate fromIntValue(int value) {
			for (BaudRate my : BaudRate.values()) {
				if (my.getValue() == value) {
					return my;
				}
			}

			return null;
		}
	}

	public enum Port {
		USB,
		RS232
	}

	/**
	 * Predicate over a byte array that the three-argument read accepts; when it stops a read is
	 * decided by each subclass.
	 */
	public interface Terminator {
		boolean terminate(byte[] parReadArrBytes);
	}
	
	/**
	 * Set only by open, so getPort returns null until the first open call.
	 */
	private Port port;
	
	protected Port getPort() {
		return port;
	}
	
	protected abstract void initPort(Port _port);

	protected abstract void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits) throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException;

	public abstract void close() throws SerialNotOpenedException, SerialCloseException, SerialHardwareException;
	
	public abstract void write(byte[] writeData)
			throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataWriteException, SerialHardwareException, SerialOpenException;
	
	public abstract byte[] read(int lengthData, int waitMillis, Terminator terminator)
			throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException;
	
	public abstract byte[] read(int lengthData, int timeoutInMs)
			throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException;

	public abstract byte[] read(int lengthData)
			throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException;

	// public base methods
	public final void open(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits, Port port)
			throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException {
		// The port is stored before initPort and initOpen run, so getPort already returns it
		// inside both; if initOpen throws, the new port stays recorded.
		this.port = port;
		initPort(port);
		initOpen(baudRate, dataBits, parity, stopBits);
	}
}
