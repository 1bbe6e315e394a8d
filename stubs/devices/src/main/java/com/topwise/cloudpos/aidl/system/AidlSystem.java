// Stand-in: Topwise system information of a T1 terminal.
package com.topwise.cloudpos.aidl.system;

import android.os.RemoteException;

public class AidlSystem {
    /**
     * Fixed strings here, not read from the terminal.
     */
    public String getSerialNo() throws RemoteException { return "T1STANDIN0001"; }
    public String getAndroidKernelVersion() throws RemoteException { return "stand-in kernel"; }
    public String getHardWireVersion() throws RemoteException { return "stand-in hardware"; }
    public String getCurSdkVersion() throws RemoteException { return "stand-in sdk"; }
    public String getSecurityDriverVersion() throws RemoteException { return "stand-in security driver"; }
}
