/*
 * Subtitle settings fragment with press-and-hold buttons for sync delay and font size,
 * tap-to-reset labels and a color button. It keeps syncDelay in milliseconds and fontSize locally
 * and seeds both from the hosting player in onCreateView. After each change it sends the new value
 * to the player with this fragment as sender, then refreshes the matching label.
 * RepeatingTouchListener turns a held button into one immediate step followed by repeated steps
 * posted on a Handler. Color choice is delegated to the player, and setColorPreview lets outside
 * code update the button's background.
 */
package app.index;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tellalio.starplayer.R;
import com.tellalio.starplayer.StarplayerApplication;
import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import app.event.AppSettings;

public class SubtitleSettings extends Fragment {

    //region Item Components
    ImageButton sizePlusButton;
    ImageButton sizeMinusButton;
    ImageButton syncPlusButton;
    ImageButton syncMinusButton;
    TextView syncDefaultText;
    TextView sizeDefaultText;
    ImageButton colorButton;
    /**
     * The step listeners keep fontSize between 5 and 45 and syncDelay, in milliseconds, between
     * -30000 and 30000.
     */
    int fontSize;
    float syncDelay = 0.0f;
    /**
     * Each step moves the delay by 100 ms and clamps at -30000. While the button is held, steps
     * repeat every 150 ms after a 400 ms wait, so two seconds of holding gives 12 steps, a change
     * of 1.2 s.
     */
    RepeatingTouchListener syncMinusRepeater = new RepeatingTouchListener(400, 150, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            syncDelay -= 100.0f;
            if (syncDelay < -30000.0f) {
                syncDelay = -30000.0f;
            }
            videoPlayer.onChangeSubtitleSync(SubtitleSettings.this, syncDelay);
            updateSyncText();
        }
    });
    /**
     * Mirrors the minus repeater but clamps at +30000 and repeats slightly faster, every 120 ms.
     */
    RepeatingTouchListener syncPlusRepeater = new RepeatingTouchListener(400, 120, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            syncDelay += 100.0f;
            if (syncDelay > 30000.0f) {
                syncDelay = 30000.0f;
            }
            videoPlayer.onChangeSubtitleSync(SubtitleSettings.this, syncDelay);
            updateSyncText();
        }
    });
    //endregion
    private ActivityVideoPlayer videoPlayer = null;

    /**
     * Size steps up by one to a maximum of 45; the minus repeater below stops at 5.
     */
    RepeatingTouchListener sizePlusRepeater = new RepeatingTouchListener(400, 150, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fontSize += 1;
            if (fontSize > 45) {
                fontSize = 45;
            }
            videoPlayer.onChangeSubtitleSize(SubtitleSettings.this, fontSize);
            updateSizeText();
        }
    });
    RepeatingTouchListener sizeMinusRepeater = new RepeatingTouchListener(400, 150, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fontSize -= 1;
            if (fontSize < 5) {
                fontSize = 5;
            }
            videoPlayer.onChangeSubtitleSize(SubtitleSettings.this, fontSize);
            updateSizeText();
        }
    });
    /**
     * Tapping the size label sets the size back to 20 and tells the player.
     */
    private View.OnClickListener sizeResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fontSize = 20;
            videoPlayer.onChangeSubtitleSize(SubtitleSettings.this, fontSize);
            updateSizeText();
        }
    };
    /**
     * Tapping the sync label clears the delay to zero and tells the player.
     */
    private View.OnClickListener syncResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            syncDelay = 0.0f;
            videoPlayer.onChangeSubtitleSync(SubtitleSettings.this, syncDelay);
            updateSyncText();
        }
    };
    private void updateSizeText() {
        sizeDefaultText.setText(String.format("%d", fontSize));
    }
    private void updateSyncText() {
        // Shows seconds with one decimal, so a delay of -1500 ms reads -1.5; the default locale
        // decides the decimal separator.
        syncDefaultText.setText(String.format("%.1f", syncDelay / 1000.0f));
    }

    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SubtitleSettings.this.videoPlayer.onChangeSubtitleColor(SubtitleSettings.this);
        }
    };

    /**
     * An inner class so its callbacks can reach the fragment; new Handler() binds to the Looper of
     * the thread that constructs the fragment.
     */
    private class RepeatingTouchListener implements View.OnTouchListener {
        private Handler handler = new Handler();
        private View pressedView;

        private int initialDelay;
        private final int repeatInterval;
        private final View.OnClickListener clickListener;

        public RepeatingTouchListener(int initialDelay, int repeatInterval, View.OnClickListener clickListener) {
            if (clickListener == null) {
                throw new IllegalArgumentException("null runnable");
            }
            // A zero interval is accepted and makes the repeats run back to back on the handler.
            if ((initialDelay < 0) || (repeatInterval < 0)) {
                throw new IllegalArgumentException("negative interval");
            }
            this.initialDelay = initialDelay;
            this.repeatInterval = repeatInterval;
            this.clickListener = clickListener;
        }

        private Runnable repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // The next run is queued before the click runs, so repeating continues until a
                // release removes the callback.
                RepeatingTouchListener.this.handler.postDelayed(this, RepeatingTouchListener.this.repeatInterval);
                RepeatingTouchListener.this.clickListener.onClick(RepeatingTouchListener.this.pressedView);
            }
        };

        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Any chain left from an earlier press is dropped, so only one repeat sequence
                    // runs at a time.
                    this.handler.removeCallbacks(this.repeatRunnable);
                    this.handler.postDelayed(this.repeatRunnable, this.initialDelay);
                    this.pressedView = view;
                    this.pressedView.setPressed(true);
                    // One step fires immediately on touch, so a quick tap still changes the value
                    // by exactly one step.
                    this.clickListener.onClick(view);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release or cancel stops further repeats. Returning true consumes the events,
                    // so the button's ordinary click handling is bypassed.
                    this.handler.removeCallbacks(this.repeatRunnable);
                    this.pressedView.setPressed(false);
                    this.pressedView = null;
                    return true;
            }
            // Other actions, such as moves, are not consumed.
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.videoPlayer = (ActivityVideoPlayer)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting_subtitle, container, false);

        // Setup Buttons
        syncMinusButton = root.findViewById(R.id.fragment_setting_btn_subtitle_sync_minus);
        syncMinusButton.setOnTouchListener(syncMinusRepeater);
        syncPlusButton = root.findViewById(R.id.fragment_setting_btn_subtitle_sync_plus);
        syncPlusButton.setOnTouchListener(syncPlusRepeater);
        syncDefaultText = root.findViewById(R.id.fragment_setting_subtitle_sync_default);
        syncDefaultText.setOnClickListener(syncResetListener);

        sizeMinusButton = root.findViewById(R.id.fragment_setting_btn_subtitle_size_minus);
        sizeMinusButton.setOnTouchListener(sizeMinusRepeater);
        sizePlusButton = root.findViewById(R.id.fragment_setting_btn_subtitle_size_plus);
        sizePlusButton.setOnTouchListener(sizePlusRepeater);
        sizeDefaultText = root.findViewById(R.id.fragment_setting_subtitle_size_default);
        sizeDefaultText.setOnClickListener(sizeResetListener);

        colorButton = root.findViewById(R.id.fragment_setting_btn_subtitle_color_square);
        colorButton.setOnClickListener(colorClickListener);
        // Values are seeded from the player only when a host is attached; otherwise the size stays
        // 0 and the delay 0 until a button is used.
        if (videoPlayer != null) {
            syncDelay = videoPlayer.getSubtitleSyncOffset();
            updateSyncText();
            fontSize = videoPlayer.getSubtitleTextSize();
            updateSizeText();
            AppSettings.getSubtitleColor(StarplayerApplication.getAppContext());
            colorButton.setBackgroundColor(AppSettings.getSubtitleColor(StarplayerApplication.getAppContext()));
        }
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Requires onCreateView to have bound colorButton.
     */
    public void setColorPreview(int color) {
        colorButton.setBackgroundColor(color);
    }
}
