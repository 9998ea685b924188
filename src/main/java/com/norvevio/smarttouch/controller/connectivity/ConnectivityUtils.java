/*
 * Thin static wrappers that read and toggle Wi-Fi and Bluetooth and read the airplane-mode setting
 * through the platform managers.
 */
package com.norvevio.smarttouch.controller.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class ConnectivityUtils {


    public static void setWifiEnabled(Context context, boolean enable) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The result of setWifiEnabled is discarded, so callers cannot tell whether the change was
        // accepted.
        wifiManager.setWifiEnabled(enable);
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static void setBluetoothEnabled(Context context, boolean enable) {
        // getDefaultAdapter returns null on devices without Bluetooth. In that case setting is a
        // no-op and isBluetoothEnabled reports false.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (enable) {
                bluetoothAdapter.enable();
            } else {
                bluetoothAdapter.disable();
            }
        }
    }

    public static boolean isAirplaneModeOn(Context context) {
        int airplaneMode = 0;
        try {
            // A missing setting is logged and leaves airplaneMode at 0, so it reads as off; only
            // the exact value 1 means on.
            airplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return airplaneMode == 1;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}
