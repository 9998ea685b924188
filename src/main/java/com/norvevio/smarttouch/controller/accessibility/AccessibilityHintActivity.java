/*
 * One-screen hint whose single button opens the system accessibility settings and then closes
 * itself.
 */
package com.norvevio.smarttouch.controller.accessibility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.norvevio.smarttouch.R;

/**
 * Tells the user to switch on the app's accessibility service and opens the accessibility
 * settings.
 */
public class AccessibilityHintActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessibility_permission_hint);

        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If no app handles the accessibility settings action, the exception is only
                    // printed and the hint still closes.
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Runs whether or not the settings opened, so coming back from the settings does
                // not land on the hint again.
                finish();
            }
        });
    }
}
