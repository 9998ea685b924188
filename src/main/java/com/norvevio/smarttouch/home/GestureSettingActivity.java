/*
 * Stores which tap gesture expands the floating menu, using two radio buttons backed by
 * FloatingConfig's expand gesture value. onCreate restores the saved choice and onCheckedChanged
 * writes each new choice straight back. Back press closes the screen only through an interstitial
 * ad's close callback.
 */
package com.norvevio.smarttouch.home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioGroup;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.external.firebase.ads.BannerAds;
import com.norvevio.smarttouch.external.firebase.ads.InterstitialAds;
import com.norvevio.smarttouch.external.firebase.analytics.AnalyticsTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class GestureSettingActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });


        // settings
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_expand_menu);
        // The listener is attached before check(), and RadioGroup.check fires it, so restoring the
        // saved choice also writes the same value back through onCheckedChanged.
        radioGroup.setOnCheckedChangeListener(this);

        // selected: 1 = single tap, 2 = double tap
        int gesture = FloatingConfig.getExpandGesture(this);
        // A stored value other than 1 or 2 leaves both buttons unchecked.
        if (gesture == 1) {
            radioGroup.check(R.id.r_single_tap);
        } else if (gesture == 2) {
            radioGroup.check(R.id.r_double_tap);
        }

        adView = (AdView) findViewById(R.id.adView);
        BannerAds.loadBanner(adView);

        // Analytics
        AnalyticsTracker.getInstance().logEvent("Settings_Gesture");

    }

    /**
     * finish is called only from onAdClosed, so closing depends on InterstitialAds invoking this
     * listener.
     */
    @Override public void onBackPressed() {
        InterstitialAds.getInstance().show(new AdListener() {
                                             @Override public void onAdClosed() {
                                                 super.onAdClosed();
                                                 GestureSettingActivity.this.finish();
                                             }
                                         }
        );
    }

    @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        // -1 stays for any id that is neither button, including the -1 RadioGroup reports when its
        // selection is cleared; such ids are not saved.
        int gesture = -1;
        switch (checkedId) {
            case R.id.r_single_tap:
                gesture = 1;
                break;
            case R.id.r_double_tap:
                gesture = 2;
                break;
        }

        if (gesture != -1) {
            FloatingConfig.setExpandGesture(this, gesture);
        }
    }

    AdView adView;

    @Override protected void onDestroy() {
        // Releases the banner ad before the activity is torn down.
        adView.destroy();
        super.onDestroy();
    }
}
