package com.garrelix.krish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.garrelix.krish.MainActivity.State;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TalkBackTest extends AppTestBase {

    @Test
    public void aLoudClipIsRecordedRaisedAndPlayedBackThenTheMicrophoneListensAgain() {
        // half a second of voice, then silence
        Microphone microphone = new Microphone(44100);
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);
        startMain();
        idleFor(200);
        await(() -> imageOf(activity, R.id.canvas).equals("listen_0"));
        await(() -> imageOf(activity, R.id.canvas).equals("talk_0"));
        assertEquals(State.TALK, activity.getState());
        File input = new File(activity.getExternalCacheDir(), "input.wav");
        File output = new File(activity.getExternalCacheDir(), "output.wav");
        assertTrue(input.length() > 44100);
        assertTrue(output.length() > 44 && output.length() < input.length());
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(output)), played.get(played.size() - 1));

        idleFor(300);
        assertEquals(State.DEFAULT, activity.getState());
        assertEquals("default_0", imageOf(activity, R.id.canvas));
        idleFor(200);
        await(() -> AudioRecorder.audioRecorder.getState() == AudioRecorder.State.RECORDING);
    }
}
