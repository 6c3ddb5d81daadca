package online.welvivex.maxerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanFeedbackTest {
    @Test
    public void scanBeepsOrAsksForMediaVolume() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(MainActivityTest.bridge(activity).scan());
        assertNull(ShadowToast.getLatestToast());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertFalse(MainActivityTest.bridge(activity).scan());
        assertEquals("Barkod okundu. Bip için telefonun medya sesini açın.", ShadowToast.getTextOfLatestToast());
    }
}
