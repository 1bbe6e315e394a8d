/*
 * Gives Java callers a public way to run a native method with a Context.
 */
package com.sdk.common;

import android.content.Context;

public class Test {

    private native void TestMethod(Context context);

    public void test(Context context) {
        TestMethod(context);
    }
}
