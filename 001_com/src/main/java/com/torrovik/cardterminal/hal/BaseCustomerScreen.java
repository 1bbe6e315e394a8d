package com.torrovik.cardterminal.hal;

public interface BaseCustomerScreen {

	/**
	 * Customer screen msg
	 */
	enum CustomerScreenMsg {
		/**
		 * The values 0..7 follow declaration order, but lookup matches the stored value, not the
		 * ordinal. Changing a number changes the mapping; reordering the constants does not.
		 */
		MSG_PINPAD_CLEAR				(0),
		MSG_PINPAD_WELCOME				(1),
		MSG_PINPAD_WAIT					(2),
		MSG_PINPAD_TAP_A_CARD			(3),
		MSG_PINPAD_ENTER_PIN			(4),
		MSG_PINPAD_SUCCESS				(5),
		MSG_PINPAD_DECLINE				(6),
		MSG_PINPAD_BALANCE				(7);

		private final int value;

		private CustomerScreenMsg(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Linear search by value over eight constants. Unknown codes such as 8 or -1 return null,
		 * so check the result before passing it to displayBitmap.
		 */
		public static CustomerScreenMsg fromIntValue(int value) {
			for (CustomerScreenMsg my : CustomerScreenMsg.values()) {
				if (my.getValue() == value) {
					return my;
				}
			}
			return null;
		}
	}
	
	/**
	 * The byte return caps the reported count at 127.
	 */
	byte getNumberOfLines();
	
	/**
	 * A byte as well, so at most 127 characters per line can be reported.
	 */
	byte getLineWidth();
	
	/**
	 * Clear customer screen
	 */
	void clear();
	
	/**
	 * Enter plain text to display on screen
	 *
	 * @param _displayMessage - plain text which will be displayed
	 */
	void displayTextCP1251(String _displayMessage);
	
	/**
	 * Display message in center of the line
	 * @param _displayMessage - line that will be displayed
	 * @param _lineNum - line number
	 */
	void displayTextAtLine(String _displayMessage, int _lineNum);
	
	/**
	 * Display message by bitmap image, message must be from available messages: {@link CustomerScreenMsg}
	 * @param customerScreenMsg - show message - from {@link CustomerScreenMsg}
	 * @param _clearScreen - indicator that the screen will be cleaned
	 * @param _lineNumberForShowing - line number where will be started drawing bitmap
	 */
	void displayBitmap(CustomerScreenMsg customerScreenMsg, boolean _clearScreen, int _lineNumberForShowing);
	
	/**
	 * Clear customer screen
	 */
	void clearCustomerScreen();
	
	/**
	 * Displaying initial line for terminal
	 */
	void displayWelcomeStr();
	
	/**
	 * Bitmap for displaying please wait string message for terminal screen
	 */
	void displayWait();
	
	/**
	 * Bitmap for customer screen with message - "Enter the card"
	 *
	 * @param displayMessage - text for displaying in screen
	 */
	void displayEnterCard(String displayMessage);
	
	/**
	 * Method for displaying bitmap "Please enter your PIN" string message for terminal screen
	 */
	void displayEnterPin();
	
	/**
	 * Method for displaying bitmap "SUCCESS" string message for terminal screen
	 */
	void displaySuccess();
	
	/**
	 * Method for displaying bitmap "DECLINE" string message for terminal screen
	 */
	void displayDecline();




}
