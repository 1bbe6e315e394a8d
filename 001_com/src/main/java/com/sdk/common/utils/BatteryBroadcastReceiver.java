/*
 * Receives battery broadcasts and works out whether the device is charging and the charge percent.
 * It passes both to a handler set through setBatteryHandler, or shows them in a short toast when
 * no handler is set.
 */
package com.sdk.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.Toast;

public class BatteryBroadcastReceiver extends BroadcastReceiver {

    private BatteryHandler batteryHandler;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        int deviceStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // A full battery counts as charging, as does one that is actively charging.
        boolean isCharging = deviceStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                deviceStatus == BatteryManager.BATTERY_STATUS_FULL;

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Scales the level to 0-100 and truncates the fraction; for example, level 3 of scale 4
        // gives 75, and 2 of 3 gives 66.
        int batteryLevel = (int)(((float)level / scale) * 100.0f);

        if (batteryHandler != null) {
            batteryHandler.handle(isCharging, batteryLevel);
        } else {
            Toast.makeText(
                    context.getApplicationContext(),
                    "Is charging: " + String.valueOf(isCharging) + ", " +
                            "battery: " + String.valueOf(batteryLevel) + "%",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    public void setBatteryHandler(BatteryHandler _handler) {
        batteryHandler = _handler;
    }

    public interface BatteryHandler {
        void handle(boolean isCharging, int batteryLevel);
    }
}
