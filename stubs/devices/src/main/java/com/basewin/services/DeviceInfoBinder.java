// Stand-in: Basewin device information of a P2000L terminal.
package com.basewin.services;

public class DeviceInfoBinder {
    public String getDeviceType() { return "P2000L"; }
    public String getSN() { return "P2000LSTANDIN1"; }
    public String getSystemVersion() { return "stand-in system"; }
    public String getSDKVersion() { return "stand-in sdk"; }
    public String getVName() { return "Basewin"; }
}
