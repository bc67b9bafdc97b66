package com.by.happypig.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

/**
 * Takes the media buttons (headset, Bluetooth remote) that MusicService registers it for and
 * hands each key press on to the service as its local command: play/pause toggles (PLAY), pause,
 * stop, next and previous (ABOVE).
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        String command;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = "action.by.intent.PLAY";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = "action.by.intent.PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = "action.by.intent.STOP";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = "action.by.intent.NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = "action.by.intent.ABOVE";
                break;
            default:
                return;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(command));
    }
}
