/*
 * Maps a notification to a code using only its package name. Two packages give 1, one gives 2, one
 * gives 3, and any other package gives 4, which the listener service treats as not tracked.
 */
package com.norvevio.smarttouch.controller.notification;

import android.service.notification.StatusBarNotification;

public class NotificationAppClassifier {



    public static int classifyNotification(StatusBarNotification sbn){
        String packageName = sbn.getPackageName();
        if (packageName.equals("com.facebook.katana") || packageName.equals("com.facebook.orca"))
        {
            return 1;

        }else if(packageName.equals("com.instagram.android"))
        {
            return 3;
        }else if(packageName.equals("com.whatsapp"))
        {
            return 2;
        }else
        {
            return 4;
        }
    }
}
