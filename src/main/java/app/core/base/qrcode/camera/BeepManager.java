/*
 * Gives feedback for a found code: a short sound from a prepared MediaPlayer and a 200 ms
 * vibration, each only when enabled at construction. createMediaPlayer only builds and returns a
 * player; sound plays only from the player stored in mediaPlayer, and close() releases and clears
 * it. Both playing and closing are synchronized on the manager, so a beep cannot run while the
 * player is being released.
 */
package app.core.base.qrcode.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.lornevan.tcviewer.R;

/** Beeps and vibrates when a code is found. */
public class BeepManager {

    public Activity activity;
    public boolean playBeep;
    public boolean vibrate;
    public MediaPlayer mediaPlayer;

    public BeepManager(Activity activity, boolean needBeep, boolean needVibration) {
        this.activity = activity;
        playBeep = needBeep;
        vibrate = needVibration;
    }

    /** A player loaded with R.raw.beep, or null when it cannot be made. */
    public MediaPlayer createMediaPlayer(Activity activity) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep);
            try {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                // The descriptor is closed in finally, whether or not setDataSource throws.
                file.close();
            }
            player.setVolume(0.1f, 0.1f);
            player.prepare();
            return player;
        } catch (Exception e) {
            // On any failure the half-built player is released so it holds nothing, and the caller
            // gets null.
            player.release();
            return null;
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            try {
                // A player in a bad state throws here; the beep is skipped but the vibration below
                // still runs.
                mediaPlayer.start();
            } catch (RuntimeException e) {
                // no sound this time
            }
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200L);
            }
        }
    }

    public synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
