/*
 * Shows two groups of radio buttons, one for the decoder mode and one for the color format, and
 * checks them from the stored AppSettings values. It checks the stored choices before it adds any
 * listeners, so setting up the view does not call the player. After that, each button the user
 * checks forwards its view id to the hosting ActivityVideoPlayer. onAttach stores that host, and
 * both kinds of listener use it.
 */
package app.index;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import app.event.AppSettings;

import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;
import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

public class VideoSettingFragment extends Fragment {

    /**
     * Set in onAttach; the listeners call it, so they depend on the fragment being attached.
     */
    private ActivityVideoPlayer player = null;

    private RadioButton auModeButton = null;
    private RadioButton swModeButton = null;
    private RadioButton hwModeButton = null;

    private RadioButton rgb32Button = null;
    private RadioButton rgb16Button = null;
    private RadioButton yuvButton = null;

    /**
     * Forwards the checked button's id, so the player works out which format was picked.
     */
    private CompoundButton.OnCheckedChangeListener createColorFormatListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // Only the newly checked button is passed on; a button being unchecked also fires,
                // with false, and is ignored.
                if(isChecked) {
                    player.onSettingVideoChangeChromaMode(VideoSettingFragment.this, view.getId());
                }
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener createDecoderListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if(isChecked) {
                    player.onSettingVideoChangeHWAccel(VideoSettingFragment.this, view.getId());
                }
            }
        };
    }

    /**
     * Stored value -1 checks the au-mode button, 0 the sw-mode button, and 1 or 2 the hw-mode
     * button; any other value leaves all three unchecked.
     */
    private void restoreDecoderSelection() {
        int hardwareAcceleration = AppSettings.getHardwareAcceleration(getActivity());
        // Clears all three first so an earlier check does not stay next to the new one.
        auModeButton.setChecked(false);
        swModeButton.setChecked(false);
        hwModeButton.setChecked(false);

        switch(hardwareAcceleration) {
        case -1:
            auModeButton.setChecked(true);
            break;

        case 0:
            swModeButton.setChecked(true);
            break;

        case 1:
        case 2:
            hwModeButton.setChecked(true);
            break;

        default:
            break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host is any other kind of activity.
        player = (ActivityVideoPlayer) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_video, container, false);

        auModeButton = view.findViewById(R.id.fragment_setting_item_play_use_au_mode_select);
        swModeButton = view.findViewById(R.id.fragment_setting_item_play_use_sw_mode_select);
        hwModeButton = view.findViewById(R.id.fragment_setting_item_play_use_hw_mode_1_select);
        // Runs before any listener is added, so checking the stored choice sends nothing to the
        // player.
        restoreDecoderSelection();

        rgb32Button = view.findViewById(R.id.fragment_setting_item_play_use_rgb32_select);
        rgb16Button = view.findViewById(R.id.fragment_setting_item_play_use_rgb16_select);
        yuvButton = view.findViewById(R.id.fragment_setting_item_play_use_yuv_select);
        boolean uRgb32 = AppSettings.getUseRgb32(StarplayerApplication.getAppContext());
        boolean uRgb16 = AppSettings.getUseRgb16(StarplayerApplication.getAppContext());
        boolean uYuv = AppSettings.getUseYuv(StarplayerApplication.getAppContext());

        // Precedence is rgb32, then rgb16, then yuv, with rgb32 when none is set: with rgb16 and
        // yuv both stored true, only rgb16 ends up checked.
        if (uRgb32) {
            uRgb16 = false;
            uYuv = false;
        } else if (uRgb16) {
            uYuv = false;
        } else if (uYuv) {
            ;

        } else {
            uRgb32 = true;
            uRgb16 = false;
            uYuv = false;
        }

        rgb32Button.setChecked(uRgb32);
        rgb16Button.setChecked(uRgb16);
        yuvButton.setChecked(uYuv);

        // Added only after the initial checks are set, so setup does not call the player.
        auModeButton.setOnCheckedChangeListener(createDecoderListener());
        swModeButton.setOnCheckedChangeListener(createDecoderListener());
        hwModeButton.setOnCheckedChangeListener(createDecoderListener());

        rgb32Button.setOnCheckedChangeListener(createColorFormatListener());
        rgb16Button.setOnCheckedChangeListener(createColorFormatListener());
        yuvButton.setOnCheckedChangeListener(createColorFormatListener());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
