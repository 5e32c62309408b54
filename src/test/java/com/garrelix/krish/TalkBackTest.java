/*
 * Robolectric tests that run MainActivity against a fake microphone and follow its talk-back
 * cycle. The first test has it listen, record a loud clip to input.wav, write a shorter
 * output.wav, play that, return to DEFAULT and record again. The second test stops a long
 * recording with a tap and reads the WAV header that was written.
 */
package com.garrelix.krish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;

import com.garrelix.krish.MainActivity.State;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TalkBackTest extends AppTestBase {

    @Test
    public void aLoudClipIsRecordedRaisedAndPlayedBackThenTheMicrophoneListensAgain() throws Exception {
        // half a second of voice, then silence
        Microphone microphone = new Microphone(44100);
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);
        startMain();
        idleFor(200);
        await(() -> imageOf(activity, R.id.canvas).equals("listen_0"));
        await(() -> imageOf(activity, R.id.canvas).equals("talk_0"));
        assertEquals(State.TALK, activity.getState());
        Field player = MainActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        MediaPlayer clip = (MediaPlayer) player.get(activity);
        File input = new File(activity.getExternalCacheDir(), "input.wav");
        File output = new File(activity.getExternalCacheDir(), "output.wav");
        // output.wav must hold more than a 44-byte WAV header and still be smaller than the
        // recording it came from.
        assertTrue(input.length() > 44100);
        assertTrue(output.length() > 44 && output.length() < input.length());
        // The last data source handed to a media player must be output.wav, not the raw recording.
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(output)), played.get(played.size() - 1));

        // The extra 300 ms lets playback finish, so the activity is back in DEFAULT and the clip's
        // player has reached END.
        idleFor(300);
        assertEquals(State.DEFAULT, activity.getState());
        assertEquals("default_0", imageOf(activity, R.id.canvas));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(clip).getState());
        idleFor(200);
        await(() -> AudioRecorder.audioRecorder.getState() == AudioRecorder.State.RECORDING);
    }

    @Test
    public void aClipCutOffByATapIsClosedWithTheSizeOfWhatItHolds() throws Exception {
        // A source this long keeps the recorder busy until the tap stops it.
        Microphone microphone = new Microphone(20 * 44100);
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);
        startMain();
        idleFor(200);
        await(() -> imageOf(activity, R.id.canvas).equals("listen_0"));
        File input = new File(activity.getExternalCacheDir(), "input.wav");
        // Waiting for data past the 44-byte header means the tap cuts off a clip that holds
        // samples.
        await(() -> input.length() > 44);
        tap(120, 145);
        await(() -> AudioRecorder.audioRecorder.getState() == AudioRecorder.State.STOPPED);
        try (RandomAccessFile wav = new RandomAccessFile(input, "r")) {
            // In a canonical 44-byte WAV header, bytes 40 to 43 hold the little-endian data size,
            // hence reverseBytes. It must equal the file length minus 44, so the header was
            // written with the size of the cut-off clip.
            wav.seek(40);
            assertEquals(input.length() - 44, Integer.reverseBytes(wav.readInt()));
        }
    }
}
