/*
 * Plays a short beep loaded from a raw resource, but only when the ringer was in normal mode at
 * construction. If the ringer was silent or vibrate, or loading failed, mediaPlayer stays null and
 * play does nothing. The completion listener seeks back to the start so each play call replays the
 * beep from its beginning.
 */
package com.welviro.oetouch.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.usgsainc.oetouch.R;

public class BeepPlayer {

    private static final String logTag = BeepPlayer.class.getSimpleName();
    private MediaPlayer mediaPlayer;

    public BeepPlayer(Activity activity) {
        // The ringer mode is checked once here; later ringer changes do not load or unload the
        // beep.
        if (isRingerNormal(activity)) {
            loadBeep(activity);
        }
    }

    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private boolean isRingerNormal(Context context) {
        AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private void loadBeep(Activity context) {

        // Hardware volume keys on this activity then adjust the music stream, the same stream the
        // player is set to use below.
        context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.seekTo(0);
            }
        });

        AssetFileDescriptor file = context.getResources().openRawResourceFd(
                R.raw.beep);
        try {
            mediaPlayer.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength());
            file.close();
            // Both channels play at a tenth of the music stream volume.
            mediaPlayer.setVolume(0.10f, 0.10f);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Log.w(logTag, "Error loading beep audio file", e);
            // Clearing the player on any load failure makes play skip a half-initialised player.
            mediaPlayer = null;
        }
    }
}
