/*
 * Listens to the system notification stream and broadcasts the classifier code under "Notification
 * Code" for tracked apps. A broadcast goes out when a tracked app posts a notification, or when
 * one of its notifications is removed while another remains. Code 4 is dropped in both paths, and
 * posts are ignored while FloatingConfig.isTouchOn returns true.
 */
package com.norvevio.smarttouch.controller.notification;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.norvevio.smarttouch.constants.FloatingConfig;

public class NotifyAccessibilityForJBMR2 extends NotificationListenerService {


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        if (FloatingConfig.isTouchOn(this)) {
            return;
        }
        int type = NotificationAppClassifier.classifyNotification(sbn);
        if (type == 4) {
            return;
        }
        Intent intent = new Intent("com.norvevio.smarttouch.action.ACTION_NOTIFICATION_LISTENER");
        intent.putExtra("Notification Code", type);
        sendBroadcast(intent);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {


        int type = NotificationAppClassifier.classifyNotification(sbn);
        if (type == 4) {
            return;
        }
        // After a removal, a broadcast is sent only if another active notification with the same
        // code remains, so receivers hear nothing once the last one is gone. The loop stops at the
        // first match.
        StatusBarNotification[] allNotifications = this.getActiveNotifications();
        if (allNotifications != null && allNotifications.length > 0) {
            for (int i = 0; i < allNotifications.length; i++) {
                if (type == NotificationAppClassifier.classifyNotification(allNotifications[i])) {
                    // notification is present
                    Intent intent = new Intent("com.norvevio.smarttouch.action.ACTION_NOTIFICATION_LISTENER");
                    intent.putExtra("Notification Code", type);
                    sendBroadcast(intent);
                    return;
                }

            }
        }

    }


}
