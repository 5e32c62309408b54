// Stand-in for the SoundTouch library's Android wrapper: it keeps tempo, pitch and speed, and
// processFile hands the work to Debian's soundstretch, which is built on the same library.
package net.surina.soundtouch;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SoundTouch {
    private float tempo = 1, pitchSemiTones = 0, speed = 1;

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setPitchSemiTones(float pitchSemiTones) {
        this.pitchSemiTones = pitchSemiTones;
    }

    public void setPitchOctaves(float pitchOctaves) {
        this.pitchSemiTones = pitchOctaves * 12;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Returns soundstretch's exit code, or -1 when it could not be run. */
    public int processFile(String inputFile, String outputFile) {
        List<String> command = new ArrayList<>();
        command.add("soundstretch");
        command.add(inputFile);
        command.add(outputFile);
        // soundstretch takes changes in percent: tempo 1.25 gives -tempo=25.00, speed 0.8 gives
        // -rate=-20.00.
        command.add(String.format(Locale.ROOT, "-tempo=%.2f", (tempo - 1) * 100));
        command.add(String.format(Locale.ROOT, "-pitch=%.2f", pitchSemiTones));
        command.add(String.format(Locale.ROOT, "-rate=%.2f", (speed - 1) * 100));
        try {
            return new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (IOException e) {
            Log.e("SoundTouch", "soundstretch could not be run", e);
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
