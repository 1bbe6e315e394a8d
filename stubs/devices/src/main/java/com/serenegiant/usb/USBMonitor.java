// Stand-in: UVC library USB monitor (no USB devices here).
package com.serenegiant.usb;

public class USBMonitor {
}
