/*
 * Turns headset and media button presses into the app's own remote control broadcasts. A single
 * hook or play/pause press toggles playback. When headset gestures are enabled, a hold of at least
 * a second goes backward, and a press released within half a second of the last play/pause release
 * goes forward. The dedicated stop, play, pause, next and previous keys map directly. An incoming
 * play/pause remote action is sent again as a new intent.
 */
package com.tellalio.starplayer.vlc.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.device.RemoteConstants;
import app.device2.DeviceUtils;

public class EarphoneKeyEvent extends BroadcastReceiver {

    /**
     * These are static so press timing carries across onReceive calls, even when the system
     * delivers each broadcast to a new receiver object.
     */
    private static long lastDownTime;
    private static long lastUpTime;

    @Override
    public void onReceive(Context context, Intent mediaIntent) {
        Intent keyIntent = null;
        String action = mediaIntent.getAction();
        if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = mediaIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null) {
                return;
            }
            // Returns only for a key that is neither hook nor play/pause and is not a key down.
            // Hook and play/pause pass on both down and up, while other keys pass only on down.
            if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK
                    && keyEvent.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    long t = SystemClock.uptimeMillis();
                    switch (keyEvent.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            // Only the first down of a press records the time, so key repeats from
                            // a held button do not restart the hold timer.
                            if (keyEvent.getRepeatCount() <= 0) {
                                lastDownTime = t;
                            }
                            break;
                        case KeyEvent.ACTION_UP:
                            // long press goes backward, double press goes forward
                            if (DeviceUtils.isHeadsetGestureEnabled()) {
                                // Example: a down at 0 and an up at 1200 gives backward, and an up
                                // at 300 after a play/pause release at 0 gives forward. Only the
                                // play/pause branches record lastUpTime.
                                if (t - lastDownTime >= 1000) {
                                    keyIntent = new Intent(RemoteConstants.actionBackward);
                                } else if (t - lastUpTime <= 500) {
                                    keyIntent = new Intent(RemoteConstants.actionForward);
                                } else {
                                    keyIntent = new Intent(RemoteConstants.actionPlayPause);
                                    lastUpTime = t;
                                }
                            } else {
                                keyIntent = new Intent(RemoteConstants.actionPlayPause);
                                lastUpTime = t;
                            }
                            break;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    keyIntent = new Intent(RemoteConstants.actionStop);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    keyIntent = new Intent(RemoteConstants.actionPlay);
                    // Play is sent at once and returns before the ordered broadcast is aborted, so
                    // lower priority receivers still get this key.
                    context.sendBroadcast(keyIntent);
                    return;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    keyIntent = new Intent(RemoteConstants.actionPause);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    keyIntent = new Intent(RemoteConstants.actionForward);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    keyIntent = new Intent(RemoteConstants.actionBackward);
                    break;
                default:
                    break;
            }

            // Stops lower priority receivers from also handling the media key, even when this key
            // produced no intent, as with a plain key down.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }

            if (null == keyIntent) return;

        } else if (action.equals(RemoteConstants.actionPlayPause)) {
            keyIntent = new Intent(RemoteConstants.actionPlayPause);
        } else {
            return;
        }

        context.sendBroadcast(keyIntent);
    }
}
