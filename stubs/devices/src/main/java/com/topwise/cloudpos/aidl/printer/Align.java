// Stand-in: Topwise print template alignment.
package com.topwise.cloudpos.aidl.printer;

public enum Align {
    LEFT, CENTER, RIGHT
}
