/*
 * Shared Robolectric setup for the app's tests. Before each test it records every media player
 * data source, gives every AudioRecord a silent Microphone, clears the recorder singleton and
 * IabHelper's OWNED and PAID sets. After each test it pauses a main activity that is still alive.
 * The helpers start MainActivity, advance the main looper, seed preferences, click and tap views,
 * and read images, texts, dialogs and visibility. They can also follow a started activity by
 * building it from its own intent.
 */
package com.garrelix.krish;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrelix.krish.util.IabHelper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts MainActivity on Robolectric with a microphone that blocks like a real one. */
public abstract class AppTestBase {
    /**
     * Set by startMain; subclasses drive the main scene's lifecycle through it.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** What the media players were given to play, in order. */
    protected final List<DataSource> played = new CopyOnWriteArrayList<>();

    /** A microphone at 16-bit mono: loud for loudBytes, then silent; a read takes as long as its sound. */
    protected static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts down by each read's size; reads stay loud while it is above 0.
         */
        private int loudBytes;

        Microphone(int loudBytes) {
            this.loudBytes = loudBytes;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            try {
                // Sleeps as long as size bytes last at 44100 two-byte samples a second: 88200
                // bytes take 1000 ms, 4410 bytes take 50 ms.
                Thread.sleep(size * 1000L / (2 * 44100));
            } catch (InterruptedException e) {
                // Keeps the thread's interrupt flag set and reports nothing read.
                Thread.currentThread().interrupt();
                return 0;
            }
            for (int i = 0; i < size / 2; i++) {
                // A square wave of plus or minus 12000 that flips every 20 samples; once loudBytes
                // is 0 or less, every sample is 0.
                short sample = (short) (loudBytes > 0 ? ((i / 20) % 2 == 0 ? 12000 : -12000) : 0);
                // Little-endian, low byte first, as 16-bit PCM is laid out.
                data[offset + 2 * i] = (byte) sample;
                data[offset + 2 * i + 1] = (byte) (sample >> 8);
            }
            // For example, Microphone(10000) read in 4096-byte blocks leaves 5904, then 1808, then
            // -2288, so the third read is still loud and the fourth is silent.
            loudBytes -= size;
            return size;
        }
    }

    @Before
    public void setUpHost() {
        // Each media player's source is recorded in order; MediaInfo(300, 0) gives it a 300 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        Microphone silence = new Microphone(0);
        // A single silent instance is shared by every AudioRecord the test creates.
        ShadowAudioRecord.setSourceProvider(audioRecord -> silence);
        // Clears the static recorder so each test builds a fresh one instead of reusing one left
        // by an earlier test.
        AudioRecorder.audioRecorder = null;
        // Purchases recorded in an earlier test must not carry over.
        IabHelper.OWNED.clear();
        IabHelper.PAID.clear();
    }

    @After
    public void stopMicrophoneAndAnimation() {
        // Skipped when no main scene was started or it has already been destroyed.
        if (activity != null && !activity.isDestroyed())
            controller.pause();
    }

    protected static SharedPreferences preference() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PreferenceKey", Context.MODE_PRIVATE);
    }

    /**
     * The file whose SecondaryCoins holds the diamond balance.
     */
    protected static SharedPreferences gamePreference() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.garrelix.krish", Context.MODE_PRIVATE);
    }

    /** A start on a day that is not new, so no routine is due. */
    protected static void startedEarlierToday(int balance) {
        // Records the start time as now, marks the app rated, and stores the balance under
        // SecondaryCoins.
        preference().edit().putLong("AppStartDay", System.currentTimeMillis()).putBoolean("AppRated", true).commit();
        gamePreference().edit().putInt("SecondaryCoins", balance).commit();
    }

    protected MainActivity startMain() {
        // setup runs create, start, post-create, resume and visible; idle then runs whatever those
        // posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, as background threads post to it, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // Gives up with a failing assertion after 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A real sleep gives background threads time to post before the looper runs again.
            SystemClock.sleep(5);
            idle();
        }
    }

    protected void click(int id) {
        // performClick returns false when no click listener ran, so a button that does nothing
        // fails the test.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** Taps the main screen at a point of the 240 x 320 grid the touch zones are drawn on. */
    protected void tap(float gridX, float gridY) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, on a 480 x 800 screen the grid point (120, 160) becomes the pixel (240,
        // 400).
        float x = gridX * metrics.widthPixels / 240, y = gridY * metrics.heightPixels / 320;
        // A down and an up at the same point, so touch handlers see a complete tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The name of the drawable an image view shows. */
    protected static String imageOf(ImageView view) {
        // Robolectric's shadow remembers which resource the drawable was created from.
        int id = shadowOf(view.getDrawable()).getCreatedFromResId();
        return view.getResources().getResourceEntryName(id);
    }

    protected static DataSource sound(int rawId) {
        // Builds a raw resource URI in the form the recorded sources are compared with.
        return DataSource.toDataSource("android.resource://com.garrelix.krish/" + rawId);
    }

    protected static String imageOf(Activity activity, int id) {
        return imageOf((ImageView) activity.findViewById(id));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The diamond balance the main scene shows. */
    protected String balance() {
        return text(activity, R.id.currency);
    }

    protected static DialogFragment dialog(Activity activity, String tag) {
        // Pending fragment transactions are run first, so a dialog shown just before is found by
        // its tag; the result is null if there is none.
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; both GONE and INVISIBLE give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The activity started last, started for real from its intent. */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // Takes the next started intent from the shadow, fails with its class name if another
        // activity was started, and then builds and sets up the expected activity from that intent
        // so that its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }
}
