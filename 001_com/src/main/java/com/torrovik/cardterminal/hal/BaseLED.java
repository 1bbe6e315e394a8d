package com.torrovik.cardterminal.hal;

public interface BaseLED {
	/**
	 * LED Colors
	 */
	enum LED_COLOR {
		/**
		 * Off is colour 0, so turning a light off is a controlLED call with this colour.
		 */
		LED_OFF (0),
		LED_GREEN (1),
		LED_RED (2),
		LED_YELLOW (3),
		LED_BLUE (4);

		private final int value;

		private LED_COLOR(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any value outside 0..4 returns null, so check before use.
		 */
		public static LED_COLOR fromIntValue(int value) {
			for (LED_COLOR my : LED_COLOR.values()) {
				if (my.getValue() == value) {
					return my;
				}
			}

			return null;
		}
	}

	/**
	 * LED Types
	 */
	enum LED_TYPE {
		LED_MAIN(0),
		LED_CTLS_1(1),
		LED_CTLS_2(2),
		LED_CTLS_3(3),
		LED_CTLS_4(4);

		private final int value;

		private LED_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		public static LED_TYPE fromIntValue(int value) {
			for (LED_TYPE my : LED_TYPE.values()) {
				if (my.getValue() == value) {
					return my;
				}
			}

			return null;
		}
	}



	/**
	 * Lets callers skip controlLED on hardware that reports no LED.
	 */
	boolean hasLED();
	
	/**
	 * Control LED light, turn on/off, changing LED color
	 *
	 * @param parLightNo - led number for controlling
	 * @param parColor - LED color
	 */
	void controlLED(int parLightNo, int parColor);

	/**
	 * Control LED
	 * @param _ledType Led type
	 * @param _ledColor Led color
	 */
	void controlLED(LED_TYPE _ledType, LED_COLOR _ledColor);
}
