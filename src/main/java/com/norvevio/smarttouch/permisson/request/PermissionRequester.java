/*
 * Requests a fixed list of Android runtime permissions for an activity and reports the outcome
 * through a Callback, at most once per requester. request() collects the permissions not yet
 * granted and reports success at once when there are none. If any missing permission was earlier
 * recorded as blocked ("never ask"), it shows a dialog listing the permission groups, with a
 * button to the app's details settings; otherwise it opens the system prompt with request code 0.
 * The activity must pass the system result to onPermissionResult, which records newly blocked
 * permissions in the default SharedPreferences, notifies the callback and dismisses. The blocked
 * set is cached in a static field shared by all instances.
 */
package com.norvevio.smarttouch.permisson.request;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvevio.smarttouch.R;

import java.util.HashSet;

public class PermissionRequester {

    /**
     * Key in the default SharedPreferences under which the set of blocked permission names is
     * stored.
     */
    private String neverAskKey = "NEVER_ASK_PERMISSIONS";
    /**
     * Loaded lazily from preferences on first use and kept for the life of the process; because it
     * is static, every requester sees additions made by any other.
     */
    private static HashSet<String> neverAskCache;

    /**
     * Only created on the blocked-permission path.
     */
    private AlertDialog dialog;
    /**
     * Set to null after the first notification or on dismiss, so later results never reach the
     * caller.
     */
    private Callback callback;
    private String[] permissions;

    public PermissionRequester(String[] permissions, Callback callback) {
        this.callback = callback;
        this.permissions = permissions;
    }

    /**
     * Returns true as soon as one of the given permissions is in the cached blocked set; an empty
     * array gives false.
     */
    private boolean containsNeverAsk(Activity context, String[] permissions) {
        if (neverAskCache == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // copy: the set returned by SharedPreferences must not be modified
            neverAskCache = new HashSet<>(prefs.getStringSet(neverAskKey, new HashSet<String>()));
        }
        for (String key : permissions) {
            if (neverAskCache.contains(key)) {
                return true;
            }
        }
        return false;
    }

    private void notifyGranted() {

        if (callback == null) return;
        callback.onGranted();
        callback = null;
    }


    /**
     * A permission is recorded when it is still not granted and
     * shouldShowRequestPermissionRationale is false; after a denial in the system prompt, this
     * means the prompt will not appear again. Example: {CAMERA, RECORD_AUDIO}, with CAMERA denied
     * and its rationale false while RECORD_AUDIO is granted, adds only CAMERA, and the set is
     * written once.
     */
    private void saveNeverAskPermissions(Activity context, String[] permissionsGroup) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (neverAskCache == null) {
            // copy: the set returned by SharedPreferences must not be modified
            neverAskCache = new HashSet<>(prefs.getStringSet(neverAskKey, new HashSet<String>()));
        }
        boolean isNeedSave = false;
        for (String key : permissionsGroup) {
            if (neverAskCache.contains(key)) continue;
            if (ActivityCompat.checkSelfPermission(context, key) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(context, key)) {
                neverAskCache.add(key);
                isNeedSave = true;
            }
        }
        if (isNeedSave) {
            // Written synchronously, and only when at least one new name was added.
            prefs.edit().putStringSet(neverAskKey, neverAskCache).commit();
        }
    }

    private void notifyDenied() {
        if (callback == null) return;

        callback.onDenied();
        callback = null;
    }

    /**
     * The callback is dropped even when no dialog is showing.
     */
    public void dismiss() {
        callback = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void onPermissionResult(Activity context, int requestCode, String[] permissionsGroup, int[] grantResults) {
        // An empty result array counts as a denial, so an interrupted request takes the denial
        // path.
        if (PermissionUtil.isGrantResultsAllGranted(grantResults)) {
            notifyGranted();
        } else {
            saveNeverAskPermissions(context, permissionsGroup);
            notifyDenied();
        }
        // Clears the callback, so a second result for the same requester reports nothing.
        dismiss();
    }

    public boolean hasPermissions(Activity context) {
        return PermissionUtil.areAllPermissionsGranted(context, permissions);
    }

    public void request(final Activity context) {

        String[] deniedPermission = PermissionUtil.getDeniedPermissions(context, permissions);
        // A null result means all permissions are granted, or the device is below API 23.
        if (deniedPermission == null || deniedPermission.length == 0) {
            notifyGranted();
            return;
        }
        // A single blocked permission sends the whole request to the settings dialog, because the
        // system prompt would not be shown for it.
        if (containsNeverAsk(context, deniedPermission)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.permission_description_main_sub);
            LinearLayout rootView = new LinearLayout(context);
            rootView.setOrientation(LinearLayout.VERTICAL);

            LayoutInflater inflater = LayoutInflater.from(context);
            int permissionCount = 0;
            // Labels already shown; each permission group appears once even when several of its
            // permissions are missing.
            HashSet<String> groupNames = new HashSet<>();
            for (String permission : deniedPermission) {
                View itemView = inflater.inflate(R.layout.permission_runtime_package_item, null);
                ImageView icon = itemView.findViewById(R.id.runtime_permission_pakage_image);
                TextView name = itemView.findViewById(R.id.runtime_permission_pakage_name);

                String permissionGroupName = PermissionUtil.getPermissionGroupLabel(context.getBaseContext(), permission);
                Drawable permissionGroupIcon = PermissionUtil.getPermissionGroupIcon(context.getBaseContext(), permission);

                //get the image view and init
                if (permissionGroupIcon != null) {
                    // getDimension returns pixels as a float; the cast truncates it.
                    int imageSize = (int) context.getResources().getDimension(R.dimen.permission_popup_image_size);
                    permissionGroupIcon.setBounds(0, 0, imageSize, imageSize);
                }
                icon.setImageDrawable(permissionGroupIcon);
                name.setText(permissionGroupName);

                // Deduplicates by label, so each group shows once; rows without an icon are left
                // out of the dialog but still mark their label as seen.
                if (permissionGroupName != null && groupNames.add(permissionGroupName)) {
                    if (permissionGroupIcon != null) {
                        rootView.addView(itemView);
                        permissionCount++;
                    }
                }
            }

            // Counts only the rows actually added, so a lone group gets no spacer.
            if (permissionCount > 1) {// more than one permission group: add a bottom spacing
                View permissionSpace = new View(context);
                permissionSpace.setLayoutParams(new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        context.getResources().getDimensionPixelSize(R.dimen.dialog_body_text_margin_bottom)
                ));
                rootView.addView(permissionSpace);
            }
            builder.setView(rootView);
            // The dialog cannot be cancelled by back or an outside tap, so this runs only through
            // the cancel button's dialog.cancel() and reports a denial.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    notifyDenied();
                }
            });
            //cancel button
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // setting button
            builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                }
            });
            builder.setCancelable(false);
            // A dialog still showing from an earlier request gives way to the new one.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.show();
        } else {
            // Request code 0; the host activity must forward the result to onPermissionResult.
            ActivityCompat.requestPermissions(context, deniedPermission, 0);
        }
    }

    /**
     * Receives at most one of these calls per requester.
     */
    public interface Callback {
        void onGranted();

        void onDenied();
    }
}
