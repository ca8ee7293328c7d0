package org.galdenix.call;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;

/**
 * Sonnerie, tonalité de retour et vibration dans l'application (Ringtone, ToneGenerator,
 * Vibrator). La sonnerie passe par RingtoneManager (sonnerie par défaut de l'appareil).
 */
public class CallSounds {
    /**
     * Shared by all callers. Every method is synchronized on the class, so only one sound is held
     * at a time.
     */
    private static Ringtone ringtone;
    private static ToneGenerator tone;

    /** Sonnerie en boucle + vibration (appel entrant). */
    public static synchronized void startRingtone(Context ctx) {
        // Each start first stops whatever plays, so ringtone, ringback, end tone and vibration
        // never overlap.
        stop(ctx);
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(ctx, uri);
            if (ringtone != null) {
                ringtone.setLooping(true);
                ringtone.play();
            }
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Repeat index 0 loops the pattern (no delay, 800 ms on, 1000 ms off) until stop
            // cancels it.
            if (v != null) v.vibrate(new long[]{0, 800, 1000}, 0);
        } catch (Exception e) {}
    }

    /** Tonalité de retour (mon appel en cours de connexion). */
    public static synchronized void startRingback(Context ctx) {
        stop(ctx);
        try {
            tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
            tone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (Exception e) {}
    }

    /** Son court de fin d'appel. */
    public static synchronized void playEnd(Context ctx) {
        stop(ctx);
        try {
            tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60);
            // A 250 ms beep. The generator stays allocated until the next stop releases it.
            tone.startTone(ToneGenerator.TONE_PROP_PROMPT, 250);
        } catch (Exception e) {}
    }

    /** Arrête tout (sonnerie, tonalité, vibration). */
    public static synchronized void stop(Context ctx) {
        try { if (ringtone != null) ringtone.stop(); } catch (Exception ignored) {}
        ringtone = null;
        try {
            if (tone != null) { tone.stopTone(); tone.release(); }
        } catch (Exception ignored) {}
        tone = null;
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.cancel();
        } catch (Exception ignored) {}
    }
}
