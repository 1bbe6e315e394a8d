// Stand-in: Basewin printer listener.
package com.basewin.services;

public interface PrinterListener {
    void onFinish();
    void onError(int errorCode, String detail);
}
