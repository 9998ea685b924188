/*
 * Shows a hint screen asking for device administrator rights. Its button opens the system screen
 * that adds SmartTouchDeviceAdminReceiver as an admin, using request code 1000. On return the
 * activity always finishes. Only an accepted request goes back to ScreenLocker, which now finds
 * the admin active and locks the screen.
 */
package com.norvevio.smarttouch.controller.lockscreen;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;

public class DeviceAdminActivity extends Activity {



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused or cancelled request, or any other request code, skips the lock and only
        // finishes.
        if(requestCode==1000 && resultCode==RESULT_OK){
           new ScreenLocker(this).lockIfAdminActive();

        }
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reused hint layout is retitled and its image replaced below. The secondary text view
        // is made INVISIBLE rather than GONE, so it still keeps its space in the layout.
        setContentView(R.layout.activity_accessibility_permission_hint);

        ((TextView) findViewById(R.id.main_title)).setText("Need Device Administrator Permission");
        ((TextView) findViewById(R.id.title)).setText("Device Administrator permission needs to be activated for screen lock action. This operation might result to unusual uninstallation. Please uninstall Smart Touch from main menu");
        findViewById(R.id.text).setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.hand)).setImageResource(R.drawable.bg_uninstall_guide);

        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(DeviceAdminActivity.this, SmartTouchDeviceAdminReceiver.class));
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.ST_BODY_DEVICE_ADMIN_EXPLAINATION) );
                startActivityForResult(intent, 1000);
            }
        });




    }
}
