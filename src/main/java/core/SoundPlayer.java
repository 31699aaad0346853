/*
 * Plays the capture sounds through one SoundPool owned by a lazily made singleton whose
 * constructor starts loading every sound. play tries the pool at once and, when that fails, parks
 * the sound id in pending; the pool's load listener plays a parked id when its load finishes. Both
 * paths lock the player, so the listener cannot run between a failed try and the add that parks
 * the id.
 */
package core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.zentetor.myflir.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Plays the capture sounds: the shutter, and the start and stop of a video. The sounds are loaded
 * when the player is first asked for; a sound asked for before it has loaded plays once it has.
 */
public final class SoundPlayer {

    public enum Sound {
        SHUTTER(R.raw.shutter),
        VIDEO_START(R.raw.video_start),
        VIDEO_STOP(R.raw.video_stop);

        private final int resource;

        Sound(int resource) {
            this.resource = resource;
        }
    }

    private static SoundPlayer instance;

    private final SoundPool pool;
    private final int[] soundIds = new int[Sound.values().length];
    /**
     * A set, so a sound asked for several times while loading plays once; an id whose load reports
     * a status other than 0 is dropped without playing.
     */
    private final Set<Integer> pending = new HashSet<>();

    private SoundPlayer(Context context) {
        pool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        pool.setOnLoadCompleteListener((soundPool, soundId, status) -> {
            synchronized (SoundPlayer.this) {
                if (pending.remove(soundId) && status == 0) {
                    soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
                }
            }
        });
        for (Sound sound : Sound.values()) {
            soundIds[sound.ordinal()] = pool.load(context, sound.resource, 1);
        }
    }

    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds the caller's own
            // context.
            instance = new SoundPlayer(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void play(Sound sound) {
        int soundId = soundIds[sound.ordinal()];
        // SoundPool answers 0 while the sound is still loading.
        if (pool.play(soundId, 1f, 1f, 1, 0, 1f) == 0) {
            pending.add(soundId);
        }
    }
}
