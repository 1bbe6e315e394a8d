// Stand-in: SUNMI printer result callback.
package com.sunmi.peripheral.printer;

public abstract class InnerResultCallbcak {
    public abstract void onRunResult(boolean isSuccess);
    public abstract void onReturnString(String result);
    public abstract void onRaiseException(int code, String msg);
    public abstract void onPrintResult(int code, String msg);
}
