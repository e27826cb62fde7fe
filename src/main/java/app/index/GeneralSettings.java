/*
 * Settings page fragment that binds five toggles and a seek-unit spinner to the hosting video
 * player activity and to stored app settings. onAttach keeps the host as videoPlayer; onCreateView
 * inflates the layout, attaches a listener to each control, then loads current values into them.
 * Rotation lock, subtitles, mobile-data limit and seek unit report changes to the player with this
 * fragment as sender, while continuous play and gestures write straight to AppSettings.
 */
package app.index;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.tellalio.starplayer.ActivitySetting;
import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;
import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import app.event.AppSettings;

public class GeneralSettings extends Fragment {
    //region Item Components
    private ToggleButton rotateLockToggle;
    private ToggleButton subtitleToggle;
    private ToggleButton playContinueToggle;
    private ToggleButton gestureToggle;
    private ToggleButton limitNetMobileToggle;
    private Spinner seekUnitSpinner;
    //endregion
    private ActivityVideoPlayer videoPlayer;

    /**
     * Each getter builds a fresh listener that reads videoPlayer only when it fires, so onAttach
     * must have run before the user toggles anything.
     */
    private final CompoundButton.OnCheckedChangeListener getRotateLockListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                videoPlayer.onRotationLockChanged(GeneralSettings.this, isChecked);
            }
        };
    }

    private final CompoundButton.OnCheckedChangeListener getSubtitleListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                videoPlayer.onShowSubtitleChanged(GeneralSettings.this, isChecked);
            }
        };
    }

    /**
     * Saved with the application context, so this toggle does not depend on the host activity
     * being set.
     */
    private final CompoundButton.OnCheckedChangeListener getPlayContinueListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setPlayContinue(StarplayerApplication.getAppContext(), isChecked);
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener getLimitNetMobileListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                videoPlayer.onMobileDataSettingChanged(GeneralSettings.this, isChecked);
            }
        };
    }

    private final CompoundButton.OnCheckedChangeListener getGestureListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setUseGesture(StarplayerApplication.getAppContext(), isChecked);
            }
        };
    }

    /**
     * Static nested class, so it reaches the fragment only through the reference passed in; it
     * remembers the last accepted position so it can restore it when the spinner reports no
     * selection.
     */
    private static class SeekUnitListener implements AdapterView.OnItemSelectedListener {
        protected int selectedIndex = 0;
        protected GeneralSettings fragment = null;

        public SeekUnitListener(GeneralSettings fragment) {
            this.fragment = fragment;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int value) {
            selectedIndex = value;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Positions outside seekUnits are ignored, leaving both the remembered index and the
            // player unchanged.
            if (position >= 0 && position < ActivitySetting.seekUnits.length) {
                setSelectedIndex(position);
                int seekUnit = ActivitySetting.seekUnits[position];
                fragment.videoPlayer.onSeekUnitChanged(fragment, seekUnit);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Restores the last accepted position, or the first entry if none has been accepted
            // yet.
            fragment.seekUnitSpinner.setSelection(getSelectedIndex());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an ActivityVideoPlayer; any other activity makes this cast throw
        // ClassCastException.
        this.videoPlayer = (ActivityVideoPlayer)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting_general, container, false);

        // Setup Buttons
        rotateLockToggle = root.findViewById(R.id.fragment_setting_switch_screen_rotate_lock);
        rotateLockToggle.setOnCheckedChangeListener(getRotateLockListener());
        subtitleToggle = root.findViewById(R.id.fragment_setting_switch_enable_subtitle);
        subtitleToggle.setOnCheckedChangeListener(getSubtitleListener());

        playContinueToggle = root.findViewById(R.id.fragment_setting_switch_play_continue);
        playContinueToggle.setOnCheckedChangeListener(getPlayContinueListener());

        gestureToggle = root.findViewById(R.id.fragment_setting_switch_use_gesture);
        gestureToggle.setOnCheckedChangeListener(getGestureListener());

        limitNetMobileToggle = root.findViewById(R.id.fragment_setting_item_play_limit_net_mobile);
        limitNetMobileToggle.setOnCheckedChangeListener(getLimitNetMobileListener());

        // Setup Seek Unit Selection
        seekUnitSpinner = root.findViewById(R.id.fragment_setting_item_play_seek_unit);
        // The listener is attached before the stored value is selected below, so the initial
        // selection can also reach onItemSelected and the player.
        seekUnitSpinner.setOnItemSelectedListener(new SeekUnitListener(this));
        int seekUnit = AppSettings.getSeekUnit(StarplayerApplication.getAppContext());
        // Without a match the first entry is selected
        int seekIndex = 0;
        // Maps the stored seek unit to its spinner position; for example, if seekUnits were {5,
        // 10, 30} and the stored unit were 10, the loop stops at i = 1.
        for (int i = 0; i < ActivitySetting.seekUnits.length; ++i) {
            if (seekUnit == ActivitySetting.seekUnits[i]) {
                seekIndex = i;
                break;
            }
        }
        seekUnitSpinner.setSelection(seekIndex);
        // Listeners are already attached, so each setChecked here fires its listener whenever the
        // stored value differs from the layout's initial state.
        playContinueToggle.setChecked(AppSettings.getPlayContinue(StarplayerApplication.getAppContext()));
        gestureToggle.setChecked(AppSettings.getUseGesture(StarplayerApplication.getAppContext()));
        limitNetMobileToggle.setChecked(AppSettings.getLimitNetMobile(StarplayerApplication.getAppContext()));

        // Player-dependent state is read only when a host was attached; otherwise these two
        // toggles keep their layout defaults.
        if (videoPlayer != null) {
            rotateLockToggle.setChecked(videoPlayer.isFullscreen());
            // With landscape fixed, the toggle still shows its value but the user cannot change
            // it.
            if (AppSettings.getFixLandscape(StarplayerApplication.getAppContext())) {
                rotateLockToggle.setEnabled(false);
            }
            subtitleToggle.setChecked(videoPlayer.hasSubtitlesEnabled());
        }
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
