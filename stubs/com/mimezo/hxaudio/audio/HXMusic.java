// Stand-in for HXAudio's HXMusic (com.mimezo.hxaudio): plays one raw resource at a time through
// android.media.MediaPlayer. Only the members the app calls.
package com.mimezo.hxaudio.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public final class HXMusic {
    private static final String TAG = "HXMusic";
    // The one player of the app; pause, stop and clear act on it.
    private static MediaPlayer player;

    private int resId;
    private boolean gapless;
    private boolean looped;

    private HXMusic() {}

    public static HXMusic music() {
        return new HXMusic();
    }

    public HXMusic load(int rawResId) {
        resId = rawResId;
        return this;
    }

    // Gapless looping uses the player's own looping; otherwise the track restarts once it completes.
    public HXMusic gapless(boolean gapless) {
        this.gapless = gapless;
        return this;
    }

    public HXMusic looped(boolean looped) {
        this.looped = looped;
        return this;
    }

    // Replaces whatever was playing. A failure to play is only logged.
    public void play(Context context) {
        clear();
        try {
            MediaPlayer mp = MediaPlayer.create(context, resId);
            if (mp == null) {
                Log.e(TAG, "Cannot play resource " + resId);
                return;
            }
            mp.setLooping(looped && gapless);
            if (looped && !gapless) mp.setOnCompletionListener(MediaPlayer::start);
            mp.start();
            player = mp;
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot play resource " + resId, e);
        }
    }

    public static void pause() {
        if (player != null && player.isPlaying()) player.pause();
    }

    public static void stop() {
        if (player != null) player.stop();
    }

    // Releases the player; a later play builds a new one.
    public static void clear() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
