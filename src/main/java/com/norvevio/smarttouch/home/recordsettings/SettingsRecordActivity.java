/*
 * Hosts SettingRecordFragment below a toolbar and logs the screen once on creation. System back
 * and the toolbar's up arrow both go through onBackPressed, which shows an interstitial ad and
 * finishes the activity only when the ad listener reports that the ad has closed.
 */
package com.norvevio.smarttouch.home.recordsettings;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.external.firebase.ads.InterstitialAds;
import com.norvevio.smarttouch.external.firebase.analytics.AnalyticsTracker;
import com.google.android.gms.ads.AdListener;

public class SettingsRecordActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Does not call super, so the activity stays open until onAdClosed runs and calls finish.
        InterstitialAds.getInstance().show(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                SettingsRecordActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the up arrow through the same ad-then-finish path as the system back key.
                SettingsRecordActivity.this.onBackPressed();
            }
        });

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Each run of onCreate places a new fragment instance in the content container.
        fragmentTransaction.replace(R.id.record_settings_content, new SettingRecordFragment());
        fragmentTransaction.commit();

        AnalyticsTracker.getInstance().logScreen("Settings_Recording");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
