/*
 * Shows a help screen with a guide picture and text chosen by device brand, plus a banner ad. The
 * toolbar's back arrow acts as the back key, the confirm button finishes the activity, and the ad
 * view is destroyed along with the activity.
 */
package com.norvevio.smarttouch.controller.screenshot;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.external.firebase.ads.BannerAds;
import com.google.android.gms.ads.AdView;

public class ScreenshotGuideActivity extends AppCompatActivity {
    AdView adView;


    /**
     * True when either Build.BRAND or Build.MANUFACTURER equals one brand name, ignoring case; a
     * null in either field gives false even if the other one matches.
     */
    private boolean isSamsungDevice() {
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;

        if (brand == null || manufacturer == null) {
            return false;
        }

        if (brand.compareToIgnoreCase("Samsung") == 0 || manufacturer.compareToIgnoreCase("Samsung") == 0) {
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_guide);


        Toolbar tool = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tool);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        tool.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView textGuide = (TextView) findViewById(R.id.text_guide);
        ImageView imageGuide = (ImageView) findViewById(R.id.image_guide);
        Button btnGotIt = (Button) findViewById(R.id.btn_got_it);

        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Default text, replaced together with the picture when the brand check passes.
        int strId = R.string.screen_shot_guide;

        if (isSamsungDevice()) {
            imageGuide.setImageResource(R.drawable.st_screenshot_samsung_guide);
            strId = R.string.screen_shot_ss_guide;
        } else {
            imageGuide.setImageResource(R.drawable.st_screenshot_guide);
        }

        textGuide.setText(strId);
        adView = (AdView) findViewById(R.id.adView);
        // The ad loads after the views are set up; onDestroy depends on adView having been found
        // here.
        BannerAds.loadBanner(adView);
    }

    @Override
    protected void onDestroy() {
        // The AdView is destroyed before super so the ad's resources go with the screen.
        adView.destroy();
        super.onDestroy();
    }
}
