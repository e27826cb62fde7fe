/*
 * Shows player settings as a full-window dialog holding a swipeable pager of settings pages, with
 * a sliding tab strip above it. attachPlayer must run before the view is created, because it fixes
 * the tab positions and the page count that the pager adapter reads through the outer instance's
 * fields. show and onDismiss keep a shown flag so that only one copy is on screen at a time, and
 * each of them reports to the attached player. The adapter maps a page position to a title and to
 * a new page fragment by comparing it with the four tab index fields in a fixed order.
 */
package com.tellalio.starplayer.vlc.gui.video;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tellalio.starplayer.R;

import app.index.GeneralSettings;
import app.index.InfoSettings;
import app.index.SubtitleSettings;
import app.index.VideoSettingFragment;

public class PlaybackController extends DialogFragment {
    /**
     * Set after a successful show and cleared first thing in onDismiss; while it is set, further
     * show calls do nothing.
     */
    private boolean shown = false;
    
    /**
     * Page position of each tab; by default the order is general, video, subtitle, info, and all
     * four are shown.
     */
    private int generalTabIndex = 0;
    private int videoTabIndex = 1;
    private int subtitleTabIndex = 2;
    private int infoTabIndex = 3;
    private int tabCount = 4;
    
    private SettingsPagerAdapter pagerAdapter;
    private ViewPager pager;
    private SlidingTabLayout tabLayout;
    
    private ActivityVideoPlayer player = null;
    /**
     * player must not be null, because its mode is read right away. With the Android player, info
     * moves to position 1 and the count drops to 2, so only the general page at 0 and the info
     * page at 1 can be reached; video and subtitle get positions 2 and 3, past the count.
     */
    public void attachPlayer(ActivityVideoPlayer player) {
        this.player = player;
        if(this.player.isUsingAndroidPlayer()) {
            infoTabIndex = 1;
            videoTabIndex = 2;
            subtitleTabIndex = 3;
            tabCount = 2;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting_dialog, container);
        if(getDialog() != null) {
            // Tapping outside cancels the dialog, which then goes through onDismiss.
            getDialog().setCanceledOnTouchOutside(true);
        }
        return v;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared before anything else, so show accepts the next call again even if the callback
        // below fails.
        shown = false;
        super.onDismiss(dialog);
        if(player!=null) {
            player.onSettingDialogDismiss(this);
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog gets its content, so this is done
        // while the dialog is being built.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog fills the window in both directions.
        dialog.getWindow().setLayout (ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Replaces the default window background with a fixed ARGB color.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xc0202020));
        return dialog;
    }
    
    @Override
    public void show(FragmentManager manager, String tag) {
        
        // Repeated calls before a dismiss are ignored, so the fragment is not added twice and the
        // player is told only once per showing.
        if (shown)
            return;

        super.show(manager, tag);
        // The flag is set only after super.show returns, so a show that throws leaves it clear.
        shown = true;
        if(player!=null) {
            player.onSettingDialogShow(this);
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pages are fragments nested inside this one, so they go through the child fragment
        // manager.
        pagerAdapter = new SettingsPagerAdapter(getChildFragmentManager());
        pager = view.findViewById(R.id.fragment_pager);
        pager.setBackgroundColor(getResources().getColor(R.color.transparent));
        pager.setAdapter(pagerAdapter);
        
        tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.setViewPager(pager);
        
        // Every tab gets the same indicator color and the same divider color; the position
        // argument is not used.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.use_red);
            }
            
            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.darkorange);
            }
        });
        
    }
    
    public class SettingsPagerAdapter extends FragmentPagerAdapter {
        
        public SettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public int getCount() {
            // Read from the outer fragment, so it reflects whatever attachPlayer set before the
            // pager first asks.
            return tabCount;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Checks run general, video, subtitle, info in turn; a position that matches none of
            // them yields null.
            if (position == generalTabIndex) {
                return getResources().getString(R.string.player_setting_tab_general_title);
            } else if (position == videoTabIndex) {
                return getResources().getString(R.string.player_setting_tab_video_title);
            } else if (position == subtitleTabIndex) {
                return getResources().getString(R.string.player_setting_tab_subtitle_title);
            } else if (position == infoTabIndex) {
                return getResources().getString(R.string.player_setting_tab_info_title);
            } else {
                return null;
            }
        }
        
        
        
        @Override
        public Fragment getItem(int position) {
            // Each call builds a new page; FragmentPagerAdapter calls this only when no page
            // exists yet for the position.
            if (position == generalTabIndex) {
                return new GeneralSettings();
            } else if (position == videoTabIndex) {
                return new VideoSettingFragment();
            } else if (position == subtitleTabIndex) {
                return new SubtitleSettings();
            } else if (position == infoTabIndex) {
                return new InfoSettings();
            } else {
                return null;
            }
        }
    }
    
    
}
