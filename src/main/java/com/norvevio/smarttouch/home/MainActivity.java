/*
 * A home screen that ties the floating touch switch to the overlay permission, to a stored on/off
 * flag in FloatingConfig, and to start commands sent to FloatingIntentService. onCreate asks for
 * the overlay permission, or turns touch on at once if it is already granted, and attaches the
 * switch listener last. After that, onResume syncs the switch from the stored flag, and that sync
 * can pass through onCheckedChanged. Most settings entries open their screen only after an
 * interstitial ad closes. Store, developer, privacy and share links go out as view or send
 * intents, and uninstalling first drops the app's device-admin rights.
 */
package com.norvevio.smarttouch.home;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.AppDirs;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.controller.lockscreen.SmartTouchDeviceAdminReceiver;
import com.norvevio.smarttouch.epanel.settings.PanelSettingsActivity;
import com.norvevio.smarttouch.external.firebase.ads.BannerAds;
import com.norvevio.smarttouch.external.firebase.ads.InterstitialAds;
import com.norvevio.smarttouch.floating.FloatingIntentService;
import com.norvevio.smarttouch.home.actions.ActionSettingsActivity;
import com.norvevio.smarttouch.home.recordsettings.SettingsRecordActivity;
import com.norvevio.smarttouch.permisson.request.PermissionRequester;
import com.norvevio.smarttouch.permisson.rom.OverlayPermissionUtil;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Null until the first requestRuntimePermissions call; reset to null after a permission result
     * is forwarded or once all permissions are held.
     */
    private PermissionRequester permissionRequester;


    /**
     * Hidden in onCreate on devices below Lollipop.
     */
    private RelativeLayout recordSettingsContainer;


    private SwitchCompat floatingSwitch;


    private AdView adView;

    /**
     * Tries the store app's market scheme first; if no activity handles it, startActivity throws
     * ActivityNotFoundException and the web listing URL is opened instead.
     */
    private void openStorePage(String packageName) {
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void openDeveloperPage(String devId) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/dev?id=" + devId));
        // Checks that some app can handle the link before starting it, instead of catching the
        // exception, and shows a toast when none can.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "You should have at least one browser to open URLs", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On the first call, builds a requester with empty callbacks and requests at once. On a later
     * call, if every permission is already held, it dismisses and clears the requester and
     * returns; otherwise it requests again with the existing one.
     */
    private void requestRuntimePermissions() {
        if (permissionRequester == null) {
            permissionRequester = new PermissionRequester(AppDirs.PERMISSIONS, new PermissionRequester.Callback() {
                @Override
                public void onGranted() {

                }

                @Override
                public void onDenied() {

                }
            });
        } else if (permissionRequester.hasPermissions(this)) {
            permissionRequester.dismiss();
            permissionRequester = null;
            return;
        }
        permissionRequester.request(MainActivity.this);
    }

    public void uninstallApp() {
        final ComponentName deviceAdmin = new ComponentName(this, SmartTouchDeviceAdminReceiver.class);
        DevicePolicyManager manager = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An app with an active device admin cannot be uninstalled, so the admin is removed before
        // the delete screen is shown.
        manager.removeActiveAdmin(deviceAdmin);
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // The package: URI names this app as the one ACTION_DELETE should remove.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!OverlayPermissionUtil.hasPermission(this)) {
            if (isChecked) {
                // The "on" choice is stored before asking for permission and the switch stays off
                // until then, so onResume turns it on, and starts the button, once it is granted.
                FloatingConfig.setTouchOn(getApplicationContext(), isChecked);
                OverlayPermissionUtil.requestPermission(this);
                // This setChecked(false) calls back into onCheckedChanged with isChecked false;
                // permission is still missing, so that call takes this branch and returns at once
                // without storing anything.
                buttonView.setChecked(false);
            }
            return;
        }
        // The choice is stored here too, so onResume keeps what the user set.
        FloatingConfig.setTouchOn(getApplicationContext(), isChecked);
        // service type 1003 switches the floating touch off, 1004 switches it on
        if (!isChecked) {
            final Intent serviceIntent = new Intent(this, FloatingIntentService.class);
            serviceIntent.putExtra("type", 1003);
            startService(serviceIntent);
        } else {
            final Intent serviceIntent = new Intent(this, FloatingIntentService.class);
            serviceIntent.putExtra("type", 1004);
            startService(serviceIntent);
        }
        // Shown after every permitted toggle, including the toggles caused by onResume's
        // setChecked.
        InterstitialAds.getInstance().show(null);
    }


    @Override
    public void onClick(View v) {
        // Each settings entry below starts its screen only inside onAdClosed, so opening it relies
        // on InterstitialAds calling that listener.
        switch (v.getId()) {
            case R.id.main_display_container: {
                InterstitialAds.getInstance().show(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        final Intent intent = new Intent(MainActivity.this, DisplaySettingActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            }
            case R.id.main_switch_container: {
                // Flipping the switch from code sends the change through onCheckedChanged, exactly
                // as a direct tap on the switch would.
                floatingSwitch.setChecked(!floatingSwitch.isChecked());
                break;
            }
            case R.id.main_gesture_container: {
                InterstitialAds.getInstance().show(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        final Intent intent = new Intent(MainActivity.this, GestureSettingActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            }
            case R.id.main_actions_container: {
                InterstitialAds.getInstance().show(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        final Intent intent = new Intent(MainActivity.this, ActionSettingsActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            }
            case R.id.function_record_settings_container: {
                InterstitialAds.getInstance().show(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        final Intent intent = new Intent(MainActivity.this, SettingsRecordActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            }
            case R.id.function_favorite_app_settings_container: {

                InterstitialAds.getInstance().show(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        final Intent intent = new Intent(MainActivity.this, PanelSettingsActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            }
            case R.id.main_other_vip_container:
                openStorePage("com.example.smarttouch.pro");
                break;
            case R.id.main_other_rate_container:
                // Rating opens this app's own store listing.
                openStorePage(getPackageName());
                break;
            case R.id.main_other_more_container:
                openDeveloperPage("DEVELOPER_ID");
                break;
            case R.id.main_other_privacy_container:
                // Same resolve check as openDeveloperPage, so a missing browser shows a toast
                // instead of throwing.
                final Intent privacyIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://developer.example/about/privacy/"));
                if (privacyIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(privacyIntent);
                } else {
                    Toast.makeText(this, "You should have at least one browser to open URLs", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.main_other_uninstall_container:
                // Only the positive button calls uninstallApp; the negative button just closes the
                // dialog.
                new AlertDialog.Builder(this).setTitle(R.string.str_uninstall_title).setMessage(R.string.str_uninstall_details).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uninstallApp();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(R.drawable.ic_uninstall).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        recordSettingsContainer = (RelativeLayout) findViewById(R.id.function_record_settings_container);
        floatingSwitch = (SwitchCompat) findViewById(R.id.main_switch_sw_onoff);
        adView = (AdView) findViewById(R.id.adView);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            recordSettingsContainer.setVisibility(View.GONE);
        }
        BannerAds.loadBanner(adView);
        // With the permission already granted, launch always stores touch as on and sends the
        // start command (1004), whatever was stored before; runtime permissions are requested only
        // on this branch.
        if (!OverlayPermissionUtil.hasPermission(MainActivity.this)) {
            OverlayPermissionUtil.requestPermission(MainActivity.this);
        } else {
            FloatingConfig.setTouchOn(this, true);
            floatingSwitch.setChecked(true);
            final Intent intent = new Intent(MainActivity.this, FloatingIntentService.class);
            intent.putExtra("type", 1004);
            startService(intent);
            requestRuntimePermissions();
        }
        // The listener is attached after the setChecked(true) above, so launch does not run
        // onCheckedChanged, which would store the flag again, send a second start command and show
        // an interstitial.
        floatingSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The promotion item is visible only while FloatingConfig allows it; onOptionsItemSelected
        // hides it and calls invalidateOptionsMenu, which runs this method again.
        menu.findItem(R.id.action_promotion).setVisible(FloatingConfig.isPromotionShown(this));
        return true;
    }

    @Override
    protected void onDestroy() {
        // Any requester still open is dismissed before the activity is torn down.
        if (permissionRequester != null) {
            permissionRequester.dismiss();
        }
        if (adView != null) {
            // The banner view is destroyed here because the activity that holds it is going away.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Smart touch app :D \nhttps://play.google.com/store/apps/details?id=" + getPackageName());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share via"));
            // The custom transition applies to the chooser that was just started.
            overridePendingTransition(R.anim.enter_activity_in, R.anim.enter_activity_out);
            return true;
        }

        if (id == R.id.action_promotion) {
            // The promotion is hidden as soon as it has been opened once.
            openStorePage(FloatingConfig.getPromotionPackage(this));
            FloatingConfig.hidePromotion(this);
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A result that arrives while no requester is held is ignored beyond the superclass call.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionRequester != null) {
            // The requester is dropped after forwarding the result, so the next
            // requestRuntimePermissions builds a new one.
            permissionRequester.onPermissionResult(this, requestCode, permissions, grantResults);
            permissionRequester = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on return from the overlay settings screen. For example,
        // if the user checked the switch without the permission, the flag is true but the switch
        // is off; after the grant, setChecked(true) changes the state, so onCheckedChanged runs
        // with permission, sends 1004 and shows an interstitial. If the state already matches, no
        // callback fires.
        if (OverlayPermissionUtil.hasPermission(MainActivity.this)) {
            if (floatingSwitch != null)
                floatingSwitch.setChecked(FloatingConfig.isTouchOn(getApplicationContext()));
            // Runs on every resume with the permission granted, so a requester is cleared once all
            // its permissions are held.
            requestRuntimePermissions();
        }
    }
}
