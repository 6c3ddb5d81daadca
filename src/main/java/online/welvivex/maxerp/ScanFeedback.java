/*
 * Gives feedback for a barcode scan: a toast when media volume is zero, otherwise a short beep.
 * play first tries a ToneGenerator on the music stream and falls back to beep, which builds a 2400
 * Hz tone and plays it through AudioTrack. Each path releases its player in a delayed main-looper
 * callback. The return value tells whether a sound was started.
 */
package online.welvivex.maxerp;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ScanFeedback {
    private ScanFeedback() {}

    /** Medya sesi kapalıysa görünür uyarı verir; değilse bip çalar. */
    public static boolean play(Activity activity) {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A null AudioManager skips the volume check and goes straight to the tone.
        if (audio != null && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            Toast.makeText(activity, "Barkod okundu. Bip için telefonun medya sesini açın.", Toast.LENGTH_LONG).show();
            return false;
        }
        // Önce ToneGenerator denenir; olmazsa AudioTrack ile bip üretilir.
        ToneGenerator generator = null;
        try {
            generator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            // A false from startTone is turned into an exception, so the catch releases the
            // generator and the AudioTrack fallback runs.
            if (!generator.startTone(ToneGenerator.TONE_PROP_BEEP, 160)) throw new IllegalStateException();
            ToneGenerator played = generator;
            // The 400 ms delay outlasts the 160 ms tone before stopping and releasing it.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try { played.stopTone(); } finally { played.release(); }
            }, 400);
            return true;
        } catch (Exception ignored) { if (generator != null) try {generator.release();}catch(Exception again){} }
        return beep();
    }

    /** Yedek bip: AudioTrack ile 2400 Hz'lik kısa bir sinüs tonu çalar. */
    public static boolean beep() {
        AudioTrack track = null;
        try {
            // 44100 × 120 / 1000 gives 5292 samples.
            int rate = 44_100, count = rate * 120 / 1000; // 120 ms
            short[] pcm = new short[count];
            for (int i = 0; i < count; i++) {
                // The envelope rises over the first 180 samples and falls over the last 220 to
                // avoid clicks; at i 90 it is 0.5.
                double env = Math.min(1.0, Math.min(i / 180.0, (count - 1 - i) / 220.0));
                // A peak of 14500 stays well inside the 16-bit limit of 32767.
                pcm[i] = (short) (Math.sin(2 * Math.PI * 2400 * i / rate) * 14_500 * env);
            }
            // Static mode with a buffer sized to exactly two bytes per sample lets the whole tone
            // be written once before play.
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(pcm.length * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC).build();
            // The track must initialize and accept every sample, or the fallback fails.
            if (track.getState() != AudioTrack.STATE_INITIALIZED || track.write(pcm, 0, pcm.length) != pcm.length)
                throw new IllegalStateException();
            track.setVolume(0.9f);
            track.play();
            AudioTrack playing = track;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try { playing.stop(); } catch (Exception ignored) {} finally { playing.release(); }
            }, 700);
            return true;
        } catch (Exception ignored) {}
        // The track is released here only when something failed; on success the delayed callback
        // releases it.
        if (track != null) try { track.release(); } catch (Exception ignored) {}
        return false;
    }
}
