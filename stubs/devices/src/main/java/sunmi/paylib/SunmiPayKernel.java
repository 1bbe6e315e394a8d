// Stand-in: SUNMI pay kernel; initPaySDK connects at once and hands out the stand-in options.
package sunmi.paylib;

import android.content.Context;

import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadOptV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

public class SunmiPayKernel {
    private static final SunmiPayKernel instance = new SunmiPayKernel();

    public SecurityOptV2 mSecurityOptV2;
    public PinPadOptV2 mPinPadOptV2;
    public BasicOptV2 mBasicOptV2;
    public ReadCardOptV2 mReadCardOptV2;

    public interface ConnectCallback {
        void onConnectPaySDK();
        void onDisconnectPaySDK();
    }

    public static SunmiPayKernel getInstance() {
        return instance;
    }

    /**
     * The callback runs before this returns, whereas a bound Android service would connect only
     * afterwards.
     */
    public void initPaySDK(Context context, ConnectCallback callback) {
        mSecurityOptV2 = new SecurityOptV2();
        mPinPadOptV2 = new PinPadOptV2();
        mBasicOptV2 = new BasicOptV2();
        mReadCardOptV2 = new ReadCardOptV2();
        callback.onConnectPaySDK();
    }
}
