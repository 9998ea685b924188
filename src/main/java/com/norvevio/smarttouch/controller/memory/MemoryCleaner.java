/*
 * Frees memory by killing background processes of non-system packages other than this app, then
 * reports the result in a floating toast. cleanMemory throttles runs through a static timestamp to
 * one per 60 seconds and otherwise starts CleanTask on the thread pool. CleanTask samples
 * available memory before and after the kills in the background, then shows the freed megabytes or
 * a good-condition message on completion. The toast field is shared by every toast created here,
 * and a click on a toast cancels its animations and clears the field.
 */
package com.norvevio.smarttouch.controller.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.norvevio.smarttouch.widget.FloatingToast;

import java.util.List;

public class MemoryCleaner {
    private ActivityManager activityManager;
    private PackageManager packageManager;
    private List<ActivityManager.RunningAppProcessInfo> runningProcesses;

    private Context context;
    private FloatingToast toast = null;

    public MemoryCleaner(Context context) {
        this.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = context.getPackageManager();
    }

    /**
     * This timestamp is static, so the throttle is shared by every MemoryCleaner instance; 0 means
     * no clean has been recorded.
     */
    public static long lastCleanTime = 0;

    public static void recordCleanTime() {
        lastCleanTime = System.currentTimeMillis();
    }

    public static boolean isRecentlyCleaned() {
        // A clean counts as recent when 0 to 60000 ms have passed, inclusive. For example, last
        // 10000 and now 70000 give exactly 60000, which is still recent, while 70001 is not. A
        // negative gap from a clock set backwards counts as not recent.
        long currentTime = System.currentTimeMillis();
        // check whether the memory was cleaned within the last 60 seconds
        return lastCleanTime != 0 && currentTime - lastCleanTime <= 60000 && currentTime - lastCleanTime >= 0;
    }

    public void killProcess(String processName) {
        try {
            // Failures such as a SecurityException when the kill permission is not granted are
            // logged and skipped, so one package cannot stop the loop.
            activityManager.killBackgroundProcesses(processName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cleanMemory() {
        if (!isRecentlyCleaned()) {
            // The time is recorded before the task runs, so a second call within 60 seconds gets
            // the good-condition toast even while the first clean is still running.
            recordCleanTime();
        } else {
            toast = new FloatingToast(context, "Your phone is in good condition.", 5000, false, FloatingToast.Direction.TO_UP, new View.OnClickListener() {
                public void onClick(View v) {
                    if (toast != null) {
                        toast.cancelAnimations();
                        toast = null;
                    }
                }
            });
            return;
        }
        CleanTask cleanTask = new CleanTask();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting on
        // the default serial executor.
        cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Kills background processes and reports the freed memory in MB
    class CleanTask extends AsyncTask<Void, Void, Float> {

        @Override
        protected Float doInBackground(Void... voids) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            long availableBefore = memInfo.availMem;

            // Through Lollipop the running process list is walked. Later releases walk running
            // services and use each service's package name instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                runningProcesses = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
                    boolean predefined = false;
                    // go through all running processes and kill only if it not predefined
                    try {
                        ApplicationInfo info = packageManager.getApplicationInfo(process.processName, 0);
                        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                            predefined = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // System-flagged apps and this app's own package are never killed; the
                    // comparison ignores case.
                    if (!predefined && !process.processName.equalsIgnoreCase(context.getPackageName())) {
                        killProcess(process.processName);
                    }
                }
            } else {
                List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
                // A package with several running services is passed to killProcess once per
                // service.
                for (ActivityManager.RunningServiceInfo service : services) {
                    String packageName = service.service.getPackageName();
                    boolean predefined = false;
                    // go through all running services and kill only if it not predefined
                    try {
                        ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                            predefined = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (!predefined && !packageName.equalsIgnoreCase(context.getPackageName())) {
                        killProcess(packageName);
                    }
                }
            }

            activityManager.getMemoryInfo(memInfo);
            long availableMemory = memInfo.availMem;
            final float mb = 1048576f;
            // calculate the amount of additional memory
            return (availableMemory - availableBefore) / mb;
        }

        @Override
        protected void onPostExecute(Float freedMegaByte) {
            super.onPostExecute(freedMegaByte);
            // Zero or a negative difference shows the good-condition message instead.
            // String.format uses the default locale, so the decimal separator may differ.
            if (freedMegaByte > 0) {
                String s = "Freed RAM: " + String.format("%.1f", freedMegaByte) + "MB";
                toast = new FloatingToast(context, s, 5000, false, FloatingToast.Direction.TO_UP, new View.OnClickListener() {
                    public void onClick(View v) {
                        if (toast != null) {
                            toast.cancelAnimations();
                            toast = null;
                        }
                    }
                });

            } else {
                toast = new FloatingToast(context, "Your phone is in good condition.", 5000, false, FloatingToast.Direction.TO_UP, new View.OnClickListener() {

                    public void onClick(View v) {

                        if (toast != null) {
                            toast.cancelAnimations();
                            toast = null;
                        }
                    }
                });
            }
        }
    }


}
