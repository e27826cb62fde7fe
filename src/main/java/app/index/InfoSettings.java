/*
 * Read-only information fragment that shows the app version, device model and OS release, and
 * media track details from the hosting video player. onCreateView fills the version and device
 * texts itself. It then either hides the four media views when the player reports no tracks, or
 * passes this fragment to videoPlayer.fillMediaInfo. setAudioInfo and setVideoInfo write into
 * views bound in onCreateView, so they only work after the view exists.
 */
package app.index;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;
import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import app.device.LogHelper;

public class InfoSettings extends Fragment {
    TextView versionText;
    TextView deviceInfoText;
    TextView audioText;
    TextView audioTitleText;
    TextView videoText;
    TextView videoTitleText;
    private ActivityVideoPlayer videoPlayer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.videoPlayer = (ActivityVideoPlayer)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting_info, container, false);
        String versionInfo = null;

        // Setup Version Information
        versionText = root.findViewById(R.id.fragment_setting_info_textview_version);
        try {
            // The version name is read from the package manager for this app's own package and
            // placed into a formatted resource string.
            PackageInfo info = StarplayerApplication.getAppContext()
                    .getPackageManager()
                    .getPackageInfo(
                            StarplayerApplication.getAppContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            versionInfo = String.format(getString(R.string.setting_item_version), info.versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            LogHelper.logExceptionSkipped( true, "FragmentSettingInfo", e );
            versionInfo = getString(R.string.setting_item_version_unknown);
        }
        versionText.setText(versionInfo);


        // Setup Device Information
        deviceInfoText = root.findViewById(R.id.fragment_setting_info_textview_device_info);
        String deviceInfo;
        // The newline after the model puts the OS version on its own line once the two formatted
        // strings are joined.
        String model = Build.MODEL + "\n";
        String osVersion = Build.VERSION.RELEASE;
        deviceInfo =
                String.format(getString(R.string.player_setting_tab_info_model), model) +
                String.format(getString(R.string.player_setting_tab_info_os_version), osVersion);
        deviceInfoText.setText(deviceInfo);

        // Media Information
        videoTitleText = root.findViewById(R.id.fragment_setting_info_textview_video_title);
        videoText = root.findViewById(R.id.fragment_setting_info_textview_video);
        audioTitleText = root.findViewById(R.id.fragment_setting_info_textview_audio_title);
        audioText = root.findViewById(R.id.fragment_setting_info_textview_audio);

        // Check activity state
        if (videoPlayer != null) {
            // Check some information is available
            if (!videoPlayer.hasTracks()) {
                videoTitleText.setVisibility(View.GONE);
                audioTitleText.setVisibility(View.GONE);
                videoText.setVisibility(View.GONE);
                audioText.setVisibility(View.GONE);
            } else {
                videoPlayer.fillMediaInfo(this);
            }
        }
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * A null text is ignored, keeping whatever the view already shows.
     */
    public void setAudioInfo(String text) {
        if (text != null) {
            audioText.setText(text);
        }
    }

    public void setVideoInfo(String text) {
        if (text != null) {
            videoText.setText(text);
        }
    }
}
