/*
 * Builds the recording settings screen: it reads saved values from RecordSettings, shows them, and
 * writes each user change straight back. onCreateView runs setup in order: both spinners, then
 * loadSettings copies stored values into fields, bindClickListeners wires the option rows, and
 * setupViews syncs the radios, checkbox, size slider and avatar preview. The recordingMode field
 * (0 front camera, 1 image, 2 none) is shared by the three mode handlers and updateProfileViews,
 * which uses it to decide what the avatar card shows. An image chosen through the inherited
 * selector comes back in onResume through hasImage and imagePath and is stored there as the custom
 * profile.
 */
package com.norvevio.smarttouch.home.recordsettings;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.STApplication;
import com.norvevio.smarttouch.constants.RecordSettings;
import com.norvevio.smarttouch.controller.recording.view.CommonRoundIcon;
import com.norvevio.smarttouch.external.firebase.ads.BannerAds;
import com.norvevio.smarttouch.external.firebase.ads.InterstitialAds;
import com.norvevio.smarttouch.home.recordsettings.base.CommonDialogFragment;
import com.norvevio.smarttouch.home.recordsettings.base.ImageSelectorFragment;
import com.norvevio.smarttouch.util.DisplayUtils;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.List;

public class SettingRecordFragment extends ImageSelectorFragment {

    /**
     * Base edge of the avatar preview in dp. onCreateView converts it to pixels in baseIconSize,
     * and the size percent scales that value.
     */
    private static int iconSizeDp = 75;
    private int baseIconSize;

    private CardView avatarSizeCard;
    private LinearLayout avatarSizeLayout;
    private CommonRoundIcon profileIcon;
    private ImageView profileEditButton;
    private FrameLayout profileSizeLayout;
    private SeekBar sizeSeekBar;
    private FrameLayout seekbarLayout;

    /**
     * 0 means front camera, 1 image, 2 none; the same values are written with
     * RecordSettings.setProfileSource.
     */
    private int recordingMode;
    private LinearLayout frontCameraOption;
    private RadioButton frontCameraRadio;

    private LinearLayout imageOption;
    private RadioButton imageRadio;

    private LinearLayout noneOption;
    private RadioButton noneRadio;

    private LinearLayout microphoneOption;
    private CheckBox microphoneCheckBox;

    private LinearLayout resolutionOption;
    private Spinner resolutionSpinner;
    private ArrayAdapter<String> resolutionAdapter;
    // The first selection event comes from setup and only restores the saved value.
    private boolean resolutionSpinnerReady = false;
    private Spinner bitrateSpinner;
    private LinearLayout bitrateOption;
    private ArrayAdapter<String> bitrateAdapter;
    /**
     * Plays the same role for the bitrate spinner as resolutionSpinnerReady does for the
     * resolution spinner.
     */
    private boolean bitrateSpinnerReady = false;

    /**
     * Set from RecordSettings in loadSettings and changed by an image pick in onResume or by the
     * reset item in the profile dialog. customProfilePath is only read from storage when this flag
     * is true.
     */
    private boolean hasCustomProfile;
    private String customProfilePath;
    /**
     * Percent of baseIconSize used for the preview; 100 shows the base size.
     */
    private int profileSizePercent;
    /**
     * Non-null only while the profile image dialog is open; onDialogDismiss sets it back to null.
     */
    private CommonDialogFragment profileImageDialog = null;

    /**
     * Runs on every progress change, whether from the user or from code. It is attached only after
     * the stored progress has been restored in setupSizeSeekBar.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Each step is saved at once, so there is no separate save when tracking stops. The
            // icon and its frame are resized to the same value.
            profileSizePercent = progressToSize(progress);
            RecordSettings.setRecButtonSize(getActivity().getApplicationContext(), profileSizePercent);
            resizeProfileIcon(profileSizePercent);
            resizeProfileLayout(profileSizePercent);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container no view is built and the view fields stay null.
        if (container == null) {
            return null;
        }
        // The base call's return value is not used; contentView is filled with this fragment's own
        // layout below.
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = inflater.inflate(R.layout.fragment_setting_recorder, container, false);

        avatarSizeCard = (CardView) contentView.findViewById(R.id.card_avatar_size);

        imageOption = (LinearLayout) contentView.findViewById(R.id.linear_image);
        // Each option row is an included layout that reuses the ids radio, tv_title and
        // tv_summary, so these lookups are scoped to the row and not to contentView.
        imageRadio = (RadioButton) imageOption.findViewById(R.id.radio);
        ((TextView) imageOption.findViewById(R.id.tv_title)).setText(R.string.ST_OPT_IMAGE_ABB);
        ((TextView) imageOption.findViewById(R.id.tv_summary)).setText(R.string.ST_OPT_SHOW_A_FLOATING_IMAGE);

        frontCameraOption = (LinearLayout) contentView.findViewById(R.id.linear_front_camera);
        frontCameraRadio = (RadioButton) frontCameraOption.findViewById(R.id.radio);
        ((TextView) frontCameraOption.findViewById(R.id.tv_title)).setText(R.string.ST_OPT_FRONT_CAMERA);
        ((TextView) frontCameraOption.findViewById(R.id.tv_summary)).setText(R.string.ST_SBODY_USE_THE_FRONT_CAMERA_TO_RECORD_YOURSELF);

        noneOption = (LinearLayout) contentView.findViewById(R.id.linear_none);
        noneRadio = (RadioButton) noneOption.findViewById(R.id.radio);
        ((TextView) noneOption.findViewById(R.id.tv_title)).setText(R.string.ST_OPT_NONE);
        ((TextView) noneOption.findViewById(R.id.tv_summary)).setText(R.string.ST_SBODY_RECORD_YOUR_SCREEN_ONLY);

        microphoneOption = (LinearLayout) contentView.findViewById(R.id.linear_microphone);
        microphoneCheckBox = (CheckBox) microphoneOption.findViewById(R.id.checkbox);
        ((TextView) microphoneOption.findViewById(R.id.tv_title)).setText(R.string.ST_OPT_MICROPHONE);
        ((TextView) microphoneOption.findViewById(R.id.tv_summary)).setText(R.string.ST_OPT_RECORD_EXTERNAL_AUDIO_USING_MICROPHONE);

        resolutionOption = (LinearLayout) contentView.findViewById(R.id.linear_resolution);
        String resolutionText = getActivity().getApplicationContext().getString(R.string.ST_MBODY_RESOLUTION) + " (16:9)";
        ((TextView) resolutionOption.findViewById(R.id.tv_title)).setText(resolutionText);
        // The row's own click sound is turned off, and its tap is passed on to the hidden spinner
        // in bindClickListeners.
        resolutionOption.setSoundEffectsEnabled(false);
        resolutionSpinner = (Spinner) contentView.findViewById(R.id.spinner_resolution);

        bitrateOption = (LinearLayout) contentView.findViewById(R.id.linear_bitrate);
        ((TextView) bitrateOption.findViewById(R.id.tv_title)).setText(R.string.ST_BODY_BITRATE);
        bitrateOption.setSoundEffectsEnabled(false);
        bitrateSpinner = (Spinner) contentView.findViewById(R.id.spinner_bitrate);

        avatarSizeLayout = (LinearLayout) contentView.findViewById(R.id.linear_avatar_size);
        avatarSizeLayout.setFocusable(false);
        profileIcon = (CommonRoundIcon) avatarSizeLayout.findViewById(R.id.setting_profile_size_icon);
        profileEditButton = (ImageView) avatarSizeLayout.findViewById(R.id.setting_profile_edit);
        sizeSeekBar = (SeekBar) avatarSizeLayout.findViewById(R.id.setting_seekbar);
        seekbarLayout = (FrameLayout) avatarSizeLayout.findViewById(R.id.seekbar_layout);
        // Pixel size of the preview at 100 percent. resizeProfileIcon and resizeProfileLayout
        // scale it.
        baseIconSize = DisplayUtils.dpToPx(getActivity(), iconSizeDp);

        // The spinners read RecordSettings directly, so they do not depend on the fields that
        // loadSettings fills afterwards.
        setupResolutionSpinner();
        setupBitrateSpinner();

        // loadSettings must come before setupViews, because setupViews reads recordingMode,
        // profileSizePercent and the profile fields.
        loadSettings();
        bindClickListeners();
        setupViews();

        adView = (AdView) contentView.findViewById(R.id.adView);
        BannerAds.loadBanner(adView);

        return contentView;
    }

    @Override
    public void onDestroy() {
        // adView is only assigned in onCreateView, so a fragment whose view was never created
        // has no banner to destroy.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // hasImage and imagePath are inherited fields set after a gallery or camera pick. The flag
        // is cleared right after use, so a later resume does not apply the same pick again.
        if (hasImage) {
            customProfilePath = imagePath;
            hasCustomProfile = true;
            updateProfileViews();
            hasImage = false;
            // A null or empty path is kept in the fields but not saved.
            if (customProfilePath != null && !customProfilePath.equals("")) {
                saveProfileIcon(customProfilePath);
            }
        }
        getActivity().setTitle(R.string.ST_RECORD_SETTINGS);
        refreshSettings();
    }

    void refreshSettings() {

    }

    /**
     * Whole rows are made clickable; the radios and checkbox inside only show the state that the
     * handlers set.
     */
    void bindClickListeners() {
        frontCameraOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFrontCameraMode();
            }
        });
        imageOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImageMode();
            }
        });
        noneOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNoneMode();
            }
        });

        microphoneOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMicrophone();
            }
        });

        resolutionOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner itself is invisible, so a tap on the row opens its popup through
                // performClick.
                resolutionSpinner.performClick();
            }
        });
        bitrateOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bitrateSpinner.performClick();
            }
        });
    }

    /**
     * Checks one radio, clears the other two, saves the mode and refreshes the preview. The
     * getActivity check skips all of this once the fragment is detached. The interstitial is shown
     * with no listener, so nothing waits for it.
     */
    void selectFrontCameraMode() {
        if (getActivity() != null) {
            frontCameraRadio.setChecked(true);
            imageRadio.setChecked(false);
            noneRadio.setChecked(false);
            recordingMode = 0;
            RecordSettings.setProfileSource(getActivity().getApplicationContext(), recordingMode);
            updateProfileViews();
            InterstitialAds.getInstance().show(null);
        }
    }

    /**
     * Same steps as selectFrontCameraMode, with mode 1.
     */
    void selectImageMode() {
        if (getActivity() != null) {
            frontCameraRadio.setChecked(false);
            imageRadio.setChecked(true);
            noneRadio.setChecked(false);
            recordingMode = 1;
            RecordSettings.setProfileSource(getActivity().getApplicationContext(), recordingMode);
            updateProfileViews();
            InterstitialAds.getInstance().show(null);
        }
    }

    /**
     * Same steps as selectFrontCameraMode, with mode 2; updateProfileViews then hides the avatar
     * card.
     */
    void selectNoneMode() {
        if (getActivity() != null) {
            frontCameraRadio.setChecked(false);
            imageRadio.setChecked(false);
            noneRadio.setChecked(true);
            recordingMode = 2;
            RecordSettings.setProfileSource(getActivity().getApplicationContext(), recordingMode);
            updateProfileViews();
            InterstitialAds.getInstance().show(null);
        }
    }

    void toggleMicrophone() {
        if (getActivity() != null) {
            // Flips the box first and then reads its new state: checked stores 1, unchecked stores
            // 0.
            microphoneCheckBox.setChecked(!microphoneCheckBox.isChecked());
            int audioMode = 0;
            if (microphoneCheckBox.isChecked()) {
                audioMode = 1;
            } else {
                audioMode = 0;
            }
            RecordSettings.setAudioSource(getActivity(), audioMode);
        }
    }

    public void setupResolutionSpinner() {
        Context context = getActivity().getApplicationContext();
        resolutionAdapter = new ArrayAdapter<String>(context, R.layout.spinner_dropdown_item);

        // The listener below fetches this same list again and indexes it by spinner position.
        String[] resolutions = STApplication.getInstance().getSupportedResolutions(false);
        // indexOf gives -1 when the stored resolution is not in the list.
        int selectedIndex = findResolutionIndex(resolutions);
        populateResolutionAdapter(context, resolutionAdapter, resolutions);

        // INVISIBLE keeps the spinner's place in the layout but hides it; the row's summary text
        // shows the current choice.
        resolutionSpinner.setVisibility(View.INVISIBLE);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setSelection(selectedIndex);

        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Context context = getActivity().getApplicationContext();
                String size = "";
                // The first callback comes from the setup selection and stores the saved value
                // again. Later callbacks store resolutions[position].
                if (resolutionSpinnerReady) {
                    String[] resolutions = STApplication.getInstance().getSupportedResolutions(false);
                    size = resolutions[position];
                } else {
                    size = RecordSettings.getResolution(context);
                }
                RecordSettings.setResolution(context, size);
                // Runs after setResolution, so the auto bitrate worked out inside it follows the
                // new resolution.
                updateResolutionSummary(size);
                resolutionSpinnerReady = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Finds where the saved resolution sits in the supported list, so the spinner starts on it.
     */
    private int findResolutionIndex(String[] resolutions) {
        String currentResolution = RecordSettings.getResolution(getActivity().getApplicationContext());
        List<String> resolutionList = Arrays.asList(resolutions);
        return resolutionList.indexOf(currentResolution);
    }

    /**
     * Maps each resolution string to a label in two steps, string to index 0..4 and index to
     * string resource. For example "1280x720" gives 1 and then the 720 label. Strings outside the
     * five known ones reach index -1, and continue skips them, so no label is added.
     */
    private void populateResolutionAdapter(Context context, ArrayAdapter<String> adapter, String[] resolutions) {
        for (int i=0; i<resolutions.length; i++) {
            String resolution = resolutions[i];
            int resolutionId;
            switch (resolution) {
                case "1920x1080" :
                    resolutionId = 0;
                    break;
                case "1280x720" :
                    resolutionId = 1;
                    break;
                case "960x540":
                    resolutionId = 2;
                    break;
                case "854x480":
                    resolutionId = 3;
                    break;
                case "640x360":
                    resolutionId = 4;
                    break;
                default:
                    resolutionId = -1;
                    break;
            }

            int strId;
            switch (resolutionId) {
                case 0:
                    strId = R.string.popup_recording_resolution_content1080;
                    break;
                case 1:
                    strId = R.string.popup_recording_resolution_content720;
                    break;
                case 2:
                    strId = R.string.popup_recording_resolution_content540;
                    break;
                case 3:
                    strId = R.string.popup_recording_resolution_content480;
                    break;
                case 4:
                    strId = R.string.popup_recording_resolution_content360;
                    break;
                default:
                    continue;
            }
            adapter.add(context.getString(strId));
        }
    }

    /**
     * Five fixed entries. Position 0 is the automatic, resolution-based choice, and positions 1..4
     * are the fixed rates, which line up with the index stored by setBitrateIndex.
     */
    public void setupBitrateSpinner() {
        Context context = getActivity().getApplicationContext();
        bitrateAdapter = new ArrayAdapter<String>(context, R.layout.spinner_dropdown_item);
        bitrateAdapter.add(context.getString(R.string.ST_SBODY_AUTO_HBASED_ON_RESOLUTION));
        bitrateAdapter.add(context.getString(R.string.setting_recording_bitrate_6Mbps));
        bitrateAdapter.add(context.getString(R.string.setting_recording_bitrate_5Mbps));
        bitrateAdapter.add(context.getString(R.string.setting_recording_bitrate_3Mbps));
        bitrateAdapter.add(context.getString(R.string.setting_recording_bitrate_1Mbps));

        bitrateSpinner.setVisibility(View.INVISIBLE);
        bitrateSpinner.setAdapter(bitrateAdapter);
        int bIndex = RecordSettings.getBitrateIndex(context);
        // Starts on the saved index, which applyBitrateSelection stores for positions other than
        // 0.
        bitrateSpinner.setSelection(bIndex);

        bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int index = 0;
                // Same gate as the resolution spinner: the first callback applies the stored
                // index, and later ones apply the picked position.
                if (bitrateSpinnerReady) {
                    index = position;
                    applyBitrateSelection(index);
                } else {
                    applyBitrateSelection(RecordSettings.getBitrateIndex(getActivity().getApplicationContext()));
                }
                bitrateSpinnerReady = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Position 0 works out the default bitrate for the current resolution, stores it as the auto
     * bitrate and stores 0 as the bitrate. Any other position stores only the index. In both cases
     * the row summary shows the adapter label at that position.
     */
    private void applyBitrateSelection(int position) {
        TextView bitrateSummary = (TextView) bitrateOption.findViewById(R.id.tv_summary);
        if (position == 0) {
            int bitrate = RecordSettings.getDefaultBitrateForResolution(getActivity().getApplicationContext());
            RecordSettings.setAutoBitrate(getActivity(), bitrate);
            RecordSettings.setBitrate(getActivity(), 0);
        } else {
            RecordSettings.setBitrateIndex(getActivity(), position);
        }
        String summary = bitrateAdapter.getItem(position);
        bitrateSummary.setText(summary);
    }

    /**
     * Copies stored values into fields. When the custom profile flag is off, customProfilePath is
     * not read and keeps its current value.
     */
    void loadSettings() {
        if (getActivity() == null) {
            return;
        }
        Context context = getActivity().getApplicationContext();
        profileSizePercent = RecordSettings.getRecButtonSize(context);
        hasCustomProfile = RecordSettings.isProfileImageEnabled(context);
        recordingMode = RecordSettings.getProfileSource(context);
        if (hasCustomProfile) {
            customProfilePath = RecordSettings.getProfileImage(getActivity().getApplicationContext());
        }
    }

    /**
     * Fills the widgets from the fields loaded by loadSettings; the spinners were already set up
     * earlier in onCreateView.
     */
    void setupViews() {
        updateRecordingModeRadios();
        updateMicrophoneCheck();
        setupSizeSeekBar();
        updateProfileViews();
    }

    /**
     * The auto bitrate depends on resolution, so it is worked out again here whenever auto mode is
     * on. The summary matches RecordSettings.RESOLUTIONS[1] to [4], and any other value, including
     * one that is not listed, shows the 1080 label.
     */
    private void updateResolutionSummary(String resolutionSize) {
        if (RecordSettings.isBitrateAuto(getActivity().getApplicationContext())) {
            int bitrate = RecordSettings.getDefaultBitrateForResolution(getActivity().getApplicationContext());
            RecordSettings.setAutoBitrate(getActivity().getApplicationContext(), bitrate);
        }

        Context context = getActivity().getApplicationContext();
        String summary;
        if (resolutionSize.equals(RecordSettings.RESOLUTIONS[1])) {
            summary = context.getString(R.string.popup_recording_resolution_content720);
        } else if (resolutionSize.equals(RecordSettings.RESOLUTIONS[2])) {
            summary = context.getString(R.string.popup_recording_resolution_content540);
        } else if (resolutionSize.equals(RecordSettings.RESOLUTIONS[3])) {
            summary = context.getString(R.string.popup_recording_resolution_content480);
        } else if (resolutionSize.equals(RecordSettings.RESOLUTIONS[4])) {
            summary =  context.getString(R.string.popup_recording_resolution_content360);
        } else {
            summary = context.getString(R.string.popup_recording_resolution_content1080);
        }
        TextView resolutionSummary = (TextView) resolutionOption.findViewById(R.id.tv_summary);
        resolutionSummary.setText(summary);
    }

    /**
     * For mode 0, 1 or 2 exactly one radio is checked; any other value leaves all three unchecked.
     */
    private void updateRecordingModeRadios() {
        frontCameraRadio.setChecked(recordingMode == 0);
        imageRadio.setChecked(recordingMode == 1);
        noneRadio.setChecked(recordingMode == 2);
    }

    /**
     * Audio source 1 checks the box; any other stored value leaves it unchecked.
     */
    private void updateMicrophoneCheck() {
        Context context = getActivity().getApplicationContext();
        int audioMode = RecordSettings.getAudioSource(context);
        if (audioMode == 1) {
            microphoneCheckBox.setChecked(true);
        } else {
            microphoneCheckBox.setChecked(false);
        }
    }

    /**
     * Turns the saved percent into slider progress, for example 85 gives (85-75)*50/25 = 20, and
     * sizes the preview.
     */
    private void setupSizeSeekBar() {
        if (getActivity() == null) {
            return;
        }
        profileSizeLayout = (FrameLayout) avatarSizeLayout.findViewById(R.id.setting_profile_size_layout);
        sizeSeekBar = (SeekBar) avatarSizeLayout.findViewById(R.id.setting_seekbar);
        int progress = sizeToProgress(profileSizePercent);
        sizeSeekBar.setProgress(progress);
        // Attached after setProgress, so restoring the saved value does not write it back;
        // applyProfileSize sizes the preview directly.
        sizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        applyProfileSize(progress);
    }

    private void applyProfileSize(int progress) {
        int size = progressToSize(progress);
        resizeProfileIcon(size);
        resizeProfileLayout(size);
    }

    /**
     * Width and height are both baseIconSize*size/100, multiplied before dividing to keep integer
     * precision. For example a 200 px base at 85 percent gives 170 px. resizeProfileLayout gives
     * the surrounding frame the same size.
     */
    private void resizeProfileIcon(int size) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) profileIcon.getLayoutParams();
        params.width = baseIconSize * size / 100;
        params.height = baseIconSize * size / 100;
        profileIcon.setLayoutParams(params);
        profileIcon.invalidate();
    }

    private void resizeProfileLayout(int size) {
        ViewGroup.LayoutParams params = profileSizeLayout.getLayoutParams();
        params.width = baseIconSize * size / 100;
        params.height = baseIconSize * size / 100;
        profileSizeLayout.setLayoutParams(params);
        profileSizeLayout.invalidate();
    }

    /**
     * Mode 0 shows the front camera image, hides the edit button and enables the slider. Mode 2
     * hides the whole avatar card and disables the slider. Mode 1 shows the custom image or the
     * default one, enables editing and sets a new click listener on the edit button on each call.
     * Any other mode changes nothing.
     */
    private void updateProfileViews() {
        if (getActivity() == null) {
            return;
        }

        if (recordingMode == 0) {
            avatarSizeCard.setVisibility(View.VISIBLE);
            imageLoader.display(null, profileIcon, R.drawable.st_settings_profile_front_camera, true, true, 23);
            profileEditButton.setEnabled(false);
            profileEditButton.setFocusable(false);
            profileEditButton.setVisibility(View.INVISIBLE);
            sizeSeekBar.setEnabled(true);
            sizeSeekBar.setFocusable(true);
            return;
        } else if (recordingMode == 2) {
            avatarSizeCard.setVisibility(View.GONE);
            imageLoader.display(null, profileIcon, R.drawable.st_settings_profile, true, true, 23);
            profileEditButton.setEnabled(false);
            profileEditButton.setFocusable(false);
            profileEditButton.setVisibility(View.VISIBLE);
            profileEditButton.setFocusable(false);
            sizeSeekBar.setEnabled(false);
            sizeSeekBar.setFocusable(false);
            return;
        } else if (recordingMode == 1) {
            avatarSizeCard.setVisibility(View.VISIBLE);
            Drawable drawable = null;
            if (hasCustomProfile) {
                // If the stored path cannot be loaded as a drawable, the default profile image is
                // shown instead.
                if (imageLoader.loadDrawable(customProfilePath, 23, true) != null) {
                    drawable = imageLoader.loadDrawable(customProfilePath, 23, true);
                    profileIcon.setImageDrawable(drawable);
                } else {
                    drawable = getResources().getDrawable(R.drawable.st_settings_profile, null);
                    profileIcon.setImageDrawable(drawable);
                }
            } else {
                drawable = getResources().getDrawable(R.drawable.st_settings_profile, null);
                profileIcon.setImageDrawable(drawable);
            }

            profileEditButton.setEnabled(true);
            profileEditButton.setFocusable(true);
            profileEditButton.setVisibility(View.VISIBLE);
            profileEditButton.setFocusable(true);
            sizeSeekBar.setEnabled(true);
            sizeSeekBar.setFocusable(true);

            profileEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The null check keeps a second tap from opening another dialog. onDialogDismiss
                    // clears the field so the menu is rebuilt with the current item list next
                    // time.
                    if (profileImageDialog == null) {
                        profileImageDialog = new CommonDialogFragment(getActivity());
                        profileImageDialog.setTitleResId(R.string.ST_HEADER_SET_PROFILE_IMAGE_ABB2);
                        // The item list depends on whether a custom image is set. The handler
                        // below treats position 0 as gallery, 1 as camera and 2 as reset to the
                        // default image.
                        if (!hasCustomProfile) {
                            profileImageDialog.setItemsResId(R.array.set_profile_image_normal_array);
                        } else {
                            profileImageDialog.setItemsResId(R.array.set_profile_image_plus_default_array);
                        }
                        profileImageDialog.setListener(new CommonDialogFragment.DialogActionListener() {
                            @Override
                            public void onPositiveClick(DialogFragment dialog) {

                            }

                            @Override
                            public void onNegativeClick(DialogFragment dialog) {

                            }

                            @Override
                            public void onNeutralClick(DialogFragment dialog) {

                            }

                            @Override
                            public void onItemClick(DialogFragment dialog, int which) {
                                boolean success = false;
                                switch (which) {
                                    case 0:
                                        // Sets up the inherited selector to deliver into
                                        // profileIcon with the default drawable. The chosen image
                                        // comes back through hasImage and imagePath in onResume.
                                        configure(profileIcon, 600, 600, 1, 1, R.drawable.st_settings_profile, false, null);
                                        pickImageFromGallery();
                                        success = true;
                                        break;
                                    case 1:
                                        configure(profileIcon, 600, 600, 1, 1, R.drawable.st_settings_profile, false, null);
                                        captureImageFromCamera();
                                        success = true;
                                        break;
                                    case 2:
                                        // Reset clears any pending pick, saves the flag as off and
                                        // drops the path, so loadSettings will not read a path
                                        // next time.
                                        hasImage = false;
                                        hasCustomProfile = false;
                                        RecordSettings.setProfileImageEnabled(getActivity().getApplicationContext(), hasCustomProfile);
                                        Drawable drawable = getResources().getDrawable(R.drawable.st_settings_profile, null);
                                        profileIcon.setImageDrawable(drawable);
                                        customProfilePath = null;
                                        success = true;
                                        break;
                                }
                                // Only the handled positions close the dialog; any other position
                                // leaves it open.
                                if (success) {
                                    profileImageDialog.dismiss();
                                }
                            }

                            @Override
                            public void onDialogCancel(DialogFragment dialog) {

                            }

                            @Override
                            public void onDialogDismiss(DialogFragment dialog) {
                                profileImageDialog = null;
                            }
                        });
                        profileImageDialog.show(getFragmentManager(), null);
                    }
                }
            });

        }

    }

    // Size percent 75..100 maps to progress 0..50, above 100 the scale is steeper.
    private int sizeToProgress(int size) {
        return (size <= 100) ? (size - 75) * 50 / 25 :
                (size - 100) * 50 / 75 + 50;
    }

    /**
     * Inverse of sizeToProgress. Progress 20 gives 75+10 = 85, and 80 gives 75*30/50+100 = 145,
     * which maps back to 80. Below 50 the division by 2 drops odd steps: 21 also gives 85, which
     * maps back to 20.
     */
    private int progressToSize(int progress) {
        return (progress <= 50) ? 75 + progress / 2 :
                75 * (progress - 50) / 50 + 100;
    }

    /**
     * Set in onCreateView from the layout and destroyed in onDestroy.
     */
    AdView adView;
}
