/*
 * Routes audio focus changes to the running PlaybackService through one shared static listener.
 * createAudioFocus must run before requestAudioFocus or abandonAudioFocus, since both pass that
 * listener. Until then they pass null.
 */
package com.sollavo.core.player;

import android.media.AudioManager;

/**
 * Audio focus for the playback service: focus changes go to the running PlaybackService.
 */
public class CompatFroyo {

    private static AudioManager.OnAudioFocusChangeListener sAudioFocusListener;

    public static void createAudioFocus() {
        // Each call replaces the listener. Abandoning focus then passes the new one, not the one
        // focus was requested with.
        sAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // The service is looked up on each change, so a change arriving when no service
                // runs is dropped.
                PlaybackService service = PlaybackService.getInstance();
                if (service != null) {
                    service.onAudioFocusChange(focusChange);
                }
            }
        };
    }

    public static void requestAudioFocus(AudioManager audioManager) {
        // Asks for lasting focus on the music stream. The result of the request is not checked.
        audioManager.requestAudioFocus(sAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void abandonAudioFocus(AudioManager audioManager) {
        audioManager.abandonAudioFocus(sAudioFocusListener);
    }
}
