/*
 * Dialog click handler for the video chroma choice. It maps the chosen option id to one of three
 * color format flags and saves all three in the app settings. Unless the Android player is in use,
 * it then reloads the media so the change takes effect.
 */
package com.tellalio.starplayer.vlc.gui.video;

import android.content.DialogInterface;

import com.tellalio.starplayer.R;

import app.event.AppSettings;

class ChromaOptionListener extends ActivityVideoPlayer.IndexedDialogListener{
    final ActivityVideoPlayer player;

    ChromaOptionListener(ActivityVideoPlayer player, int idx) {
        player.super(idx);
        this.player = player;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean useRgb32 = false, useRgb16 = false, useYuv = false;
        // A known option id sets exactly one flag to true, and an unknown id leaves all three
        // false.
        switch(this.index) {
            case R.id.fragment_setting_item_play_use_rgb32_select:
                useRgb32 = true;
                break;
            case R.id.fragment_setting_item_play_use_rgb16_select:
                useRgb16 = true;
                break;
            case R.id.fragment_setting_item_play_use_yuv_select:
                useYuv = true;
                break;
        }

        // All three flags are written every time, so the previous choice is switched off.
        AppSettings.setUseRgb32(this.player, useRgb32);
        AppSettings.setUseRgb16(this.player, useRgb16);
        AppSettings.setUseYuv(this.player, useYuv);

        // The Android player path only saves the settings; other players reload the media through
        // reloadMedia after the change.
        if (this.player.usingAndroidPlayer) {
            return;
        }

        this.player.reloadMedia();
    }
}
