/*
 * Dialog click handler for the decoding mode choice: it turns the chosen option id into a numeric
 * mode, saves it, and reloads the media unless the Android player is in use.
 */
package com.tellalio.starplayer.vlc.gui.video;

import android.content.DialogInterface;

import com.tellalio.starplayer.R;

import app.event.AppSettings;

class DecodeModeListener extends ActivityVideoPlayer.IndexedClickListener {

    final ActivityVideoPlayer player;

    DecodeModeListener(ActivityVideoPlayer player, int idx) {
        player.super(idx);
        this.player = player;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The software select gives 0, hardware mode 1 select gives 2, and any other option id
        // keeps -1.
        int decodeMode = -1;

        if (this.index == R.id.fragment_setting_item_play_use_sw_mode_select) {
            decodeMode = 0;
        } else if (this.index == R.id.fragment_setting_item_play_use_hw_mode_1_select) {
            decodeMode = 2;
        }
        AppSettings.setHardwareAcceleration(this.player, decodeMode);
        // The Android player path only saves the setting; other players reload the media
        // through reloadMedia.
        if (this.player.usingAndroidPlayer) {
            return;
        }
        this.player.reloadMedia();
    }
}
