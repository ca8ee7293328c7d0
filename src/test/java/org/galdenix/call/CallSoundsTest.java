/*
 * Checks CallSounds against the shadow vibrator and tone generator. The ringtone vibrates in a
 * loop, ringback stops that vibration and plays a tone, and playEnd plays the end prompt. stop
 * cancels a running ringtone.
 */
package org.galdenix.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.ToneGenerator;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class CallSoundsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void ringtoneVibratesInLoopRingbackAndEndToneThenStop() {
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE));
        CallSounds.startRingtone(app);
        assertTrue(vibrator.isVibrating());
        // Pattern 0, 800, 1000 means no delay, 800 ms on, then 1000 ms off; repeat index 0 loops
        // from the start until cancelled.
        assertArrayEquals(new long[]{0, 800, 1000}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());

        CallSounds.startRingback(app);
        assertFalse("ringback stops the ringtone's vibration", vibrator.isVibrating());
        CallSounds.playEnd(app);
        // Played tones are recorded in order, so index 0 is the ringback tone and index 1 the end
        // prompt.
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, ShadowToneGenerator.getPlayedTones().get(1).type());

        CallSounds.startRingtone(app);
        CallSounds.stop(app);
        assertTrue(vibrator.isCancelled());
    }
}
