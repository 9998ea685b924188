package com.norvevio.smarttouch.controller.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service used only for its global actions (Back, Recents, Notifications, power
 * dialog); instance is set while the system keeps it connected.
 */
public class KeyAccessibilityService extends AccessibilityService {
    /**
     * Null whenever the system has not connected the service, so callers must check it before each
     * global action.
     */
    public static KeyAccessibilityService instance = null;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared on unbind as well as on destroy, so the reference does not outlive the
        // connection.
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
