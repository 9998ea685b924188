/*
 * Declares an empty AppCompat activity with no behavior of its own.
 */
package com.norvevio.smarttouch.controller.notification;

import android.support.v7.app.AppCompatActivity;

public class NotifyAccessibilitySettingAcitivity extends AppCompatActivity {
}
