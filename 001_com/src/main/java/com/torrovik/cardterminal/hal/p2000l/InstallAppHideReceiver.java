/*
 * Listens for the INSTALL_APP_HIDE broadcast, which reports the result of a package install, and
 * hands the result code to the listener given at construction. The package name and code from the
 * broadcast are kept in fields; the code goes in a static field shared by all instances.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallAppHideReceiver extends BroadcastReceiver {
    private final String TAG = getClass().getSimpleName();
    /**
     * Result codes the broadcast can carry in respCode: 0 means success and the negative values
     * name failures.
     */
    public class InstallStatus {
        public static final int PACKAGE_INSTALL_SUCCESS = 0; // 成功
        public static final int ERROR_PACKAGE_INSTALL_FAILED = -100; // 失败
        public static final int ERROR_PACKAGE_INSTALL_FAILED_INVALID_APK = -101; // APK解析失败
        public static final int ERROR_PACKAGE_INSTALL_FAILED_PERMISSION_FAILED = -102;
        public static final int ERROR_PACKAGE_INSTALL_FAILED_NO_SPACE = -103; // 磁盘空间不足
        public static final int ERROR_PACKAGE_INSTALL_FAILED_SIGNATURE_FAILED = -104;
        public static final int ERROR_PACKAGE_INSTALL_FAILED_VERSION_DOWNGRADE = -107; // 版本降级
        public static final int INSTALL_NOT_STARTED = -108;
    }
    private String packageName;
    protected static int respCode;
    private OnInstallAppListener listener;
    private Context context;

    public InstallAppHideReceiver(Context context, OnInstallAppListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.INSTALL_APP_HIDE".equals(intent.getAction())) {
            packageName = intent.getStringExtra("packageName");
            // A broadcast without respCode is treated as a general install failure (-100). The
            // listener must be non-null, or the call below throws.
            respCode = (int) intent.getIntExtra("respCode", InstallStatus.ERROR_PACKAGE_INSTALL_FAILED);
            /**
             * 错误码对照 @InstallStatus;
             */
            listener.onInstallAppCode(respCode);
        }
    }

    public interface OnInstallAppListener {
        void onInstallAppCode(int code);
    }

}
