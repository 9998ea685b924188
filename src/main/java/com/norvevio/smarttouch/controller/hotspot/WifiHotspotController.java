package com.norvevio.smarttouch.controller.hotspot;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiHotspotController {



    /**
     * A single instance is shared; the constructor is public, so further instances can still be
     * made directly.
     */
    private static WifiHotspotController instance;
    private final WifiManager wifiManager;

    public WifiHotspotController(Context context) {

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiHotspotController getInstance(Context context) {
        synchronized (WifiHotspotController.class){
            if (instance ==null){
                instance = new WifiHotspotController(context);
            }
        }
        return instance;
    }

    // Hidden WifiManager API, reached by reflection; 4 is reported when the call fails
    public int getHotspotState(){
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            return (int) method.invoke(wifiManager);
        }catch (Exception e){
            return 4;
        }
    }


    public boolean setHotspotEnabled(boolean enabled){
        try {
            // Hidden API reached by reflection; a null configuration is passed, and any failure is
            // reported as false.
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            if(enabled){
                // Once the method is found, Wi-Fi is switched off before the access point is
                // enabled; disabling the hotspot leaves Wi-Fi off.
                wifiManager.setWifiEnabled(false);
            }
            return (boolean)method.invoke(wifiManager, null, enabled);
        }catch (Exception e){
            return false;
        }

    }


    // 13 is the enabled access point state
    public boolean isHotspotEnabled(){

        return getHotspotState() ==13;

    }

}
