/*
 * Starts the floating service once the app may draw over other apps, and asks for that overlay
 * permission otherwise. onCreate and onResume both check the overlay permission through
 * OverlayPermissionUtil; when it is held, the service is started with the "type" extra 1004.
 * onResume also requests the runtime permissions in AppDirs.PERMISSIONS through a
 * PermissionRequester held in a field. The system's permission result is forwarded to that
 * requester, and onDestroy dismisses it.
 */
package com.norvevio.smarttouch.permisson;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.support.v7.app.AppCompatActivity;

import com.norvevio.smarttouch.AppDirs;
import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.floating.FloatingIntentService;
import com.norvevio.smarttouch.permisson.request.PermissionRequester;
import com.norvevio.smarttouch.permisson.rom.OverlayPermissionUtil;

public class SampleActivity extends AppCompatActivity {

    /**
     * Null until requestRuntimePermissions creates it; set back to null after a permission result
     * arrives or once every permission is found to be granted.
     */
    private PermissionRequester permissionRequester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before super.onCreate; keep it in that position.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (OverlayPermissionUtil.hasPermission(this)) {
            Intent intent = new Intent(this, FloatingIntentService.class);
            intent.putExtra("type", 1004);
            startService(intent);
        } else {
            OverlayPermissionUtil.requestPermission(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing drops the requester's callback, so onDenied cannot call finish on an activity
        // that is already destroyed.
        if (permissionRequester != null) {
            permissionRequester.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked; the requester always asks with code 0. Clearing the
        // field makes the next onResume build a fresh requester.
        if (permissionRequester != null) {
            permissionRequester.onPermissionResult(this, requestCode, permissions, grantResults);
            permissionRequester = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the user comes back from another screen, such as a settings
        // page, so the permissions are checked again each time.
        if (OverlayPermissionUtil.hasPermission(this)) {
            requestRuntimePermissions();
            Intent intent = new Intent(this, FloatingIntentService.class);
            intent.putExtra("type", 1004);
            startService(intent);
        }
    }

    /**
     * 创建 PermissionRequester 对象并申请尚未授予的权限
     */
    private void requestRuntimePermissions() {

        // The first call creates the requester. On later calls it is reused, unless every
        // permission is already held; in that case it is released and nothing is requested.
        if (permissionRequester == null) {
            permissionRequester = new PermissionRequester(AppDirs.PERMISSIONS, new PermissionRequester.Callback() {
                @Override
                public void onGranted() {
                }

                @Override
                public void onDenied() {
                    //权限被拒绝
                    finish();
                }
            });
        } else {
            if (permissionRequester.hasPermissions(this)) {
                permissionRequester.dismiss();
                permissionRequester = null;
                return;
            }
        }
        // Reports granted, shows the settings dialog, or opens the system prompt, depending on
        // which permissions are still missing.
        permissionRequester.request(this);
    }
}
