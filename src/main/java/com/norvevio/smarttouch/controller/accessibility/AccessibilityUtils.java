/*
 * Routes system actions such as recents and the notification shade to whichever route works on the
 * device: reflection into the status bar service, an explicit intent to the system UI recents
 * activity, or a global action performed by this app's accessibility service. performSystemAction
 * is the entry point, and its private helpers fall back to runGlobalAction when their direct route
 * fails. That accessibility route runs only if one of this package's services is enabled and
 * KeyAccessibilityService has a static instance. Otherwise it opens AccessibilityHintActivity and
 * reports false.
 */
package com.norvevio.smarttouch.controller.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.Method;
import java.util.List;

public class AccessibilityUtils {

    /**
     * The enabled list is filtered to services with generic feedback, and a match is made on
     * package name alone, so any such service from this package counts. A null list is treated as
     * none enabled.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> installedServices =
                accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
        if (installedServices == null) return false;
        for (int i = 0; i < installedServices.size(); i++) {
            if (installedServices.get(i).getResolveInfo().serviceInfo.packageName.equals(context.getPackageName()))
                return true;
        }
        return false;
    }

    public static boolean runGlobalAction(Context context, int globalAction) {
        // Both checks are needed because a service can be enabled in settings while
        // KeyAccessibilityService.instance is still null, and calling performGlobalAction through
        // it would then throw.
        if (!AccessibilityUtils.isAccessibilityServiceEnabled(context)) {
            showAccessibilityHint(context);
            return false;
        }
        if (KeyAccessibilityService.instance == null) {
            showAccessibilityHint(context);
            return false;
        }
        // The boolean from performGlobalAction is ignored, so true here means only that the
        // request was handed to the service.
        KeyAccessibilityService.instance.performGlobalAction(globalAction);
        return true;
    }

    public static void showAccessibilityHint(Context context) {
        Intent intent = new Intent(context, AccessibilityHintActivity.class);
        // The context may be a service or application context rather than an activity, and
        // starting an activity from such a context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }



    /**
     * Only recents and notifications are dispatched; the power dialog and every other action
     * return false without doing anything.
     */
    public static boolean performSystemAction(Context context, int action) {
        switch (action) {
            case AccessibilityService.GLOBAL_ACTION_RECENTS:
                return toggleRecentApps(context);
            case AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS:
                return expandNotifications(context);
            case AccessibilityService.GLOBAL_ACTION_POWER_DIALOG:
                return false;
            default:
                return false;
        }
    }

    /**
     * Invokes the hidden StatusBarManager method by reflection, using expandNotificationsPanel
     * from API 17 and expand before it. Any exception falls back to the accessibility global
     * action, and true is returned either way, even when that fallback only showed the hint.
     */
    private static boolean expandNotifications(Context context) {
        try {
            Object statusbarService = context.getSystemService("statusbar");
            Class statusbarManager = Class.forName("android.app.StatusBarManager");
            Method method = statusbarManager.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "expandNotificationsPanel" : "expand");
            method.invoke(statusbarService);
        } catch (Exception e) {
            e.printStackTrace();
            AccessibilityUtils.runGlobalAction(context, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
        }
        return true;
    }

    /**
     * From Android O this goes straight to the accessibility service. Earlier releases try the
     * status bar binder by reflection, then an explicit SystemUI recents intent, then the
     * accessibility service. The result is always true.
     */
    private static boolean toggleRecentApps(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AccessibilityUtils.runGlobalAction(context, AccessibilityService.GLOBAL_ACTION_RECENTS);
            return true;
        }
        try {
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);// 获取系统的service
            Object statusBinder = getService.invoke(serviceManagerClass, "statusbar");
            // The binder's interface descriptor names its interface class; the first nested
            // class's static asInterface turns the raw binder into a callable object.
            Class statusBarClass = Class.forName(((IBinder) statusBinder).getInterfaceDescriptor());
            Object statusBarObject = statusBarClass.getClasses()[0].getMethod("asInterface", IBinder.class).invoke(null, statusBinder);
            Method toggleMethod = statusBarClass.getMethod("toggleRecentApps");//获取toggleRecentApps属性
            toggleMethod.setAccessible(true);
            toggleMethod.invoke(statusBarObject);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only ActivityNotFoundException and SecurityException are swallowed so that control
        // reaches the accessibility fallback; any other exception propagates to the caller.
        try {
            Intent toggleRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
            ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
            toggleRecents.setComponent(recents);
            toggleRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(toggleRecents);
            return true;
        } catch (ActivityNotFoundException ignored) {
        } catch (SecurityException ignored) {
        }
        // fall back to the accessibility service when the system UI could not be reached
        AccessibilityUtils.runGlobalAction(context, AccessibilityService.GLOBAL_ACTION_RECENTS);
        return true;
    }
}
