/*
 * Drives MainActivity under Robolectric through what a user sees: the first-run and new-day
 * screens, touch zones on the canvas, the bath soap, feeding by drag and drop, dresses, the
 * diamond animations and their unlock, billing at start, the info panel, lifecycle pauses, the
 * Unity player and the state machine. Every test calls startMain, some after seeding the app or
 * game preferences. Each then acts through clicks, taps, drags and dialog buttons, and checks
 * image resource names, visibility, played sounds, State values and stored preferences. Animations
 * advance on their own, so the tests wait with await on a frame name or on the state returning to
 * DEFAULT before acting again.
 */
package com.garrelix.krish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garrelix.krish.MainActivity.State;
import com.garrelix.krish.util.AppConst;
import com.garrelix.krish.util.IabHelper;

import com.os.prince.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The activity, controller and played fields and the helper calls used throughout come from
 * AppTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void firstRunShowsTheDressedCharacterTheBalanceAndTheMainButtons() {
        // Nothing is seeded here, so the balance reads 2400 and the canvas idles on dress 0.
        startMain();
        assertEquals("2400", balance());
        assertEquals("default_0", imageOf(activity, R.id.canvas));
        // Every main-scene button and the ad are shown. The bath soap, kitchen scroll, info panel
        // and dress menu stay hidden until their buttons open them.
        for (int id : new int[]{R.id.sc1_sc2_transit_btn, R.id.sc1_diamond_btn, R.id.sc1_dress_btn, R.id.sc1_sc3_transit_btn,
                R.id.sc1_app_info_btn, R.id.sc1_diamond_buy_btn, R.id.sc1_run_game_btn, R.id.sc1_fly_game_btn,
                R.id.sc1_recorder_btn, R.id.adView})
            assertTrue(shown(activity, id));
        for (int id : new int[]{R.id.sc2_soap_btn, R.id.sc3_scroll, R.id.app_info, R.id.sc1_dress_menu})
            assertFalse(shown(activity, id));
        assertEquals(State.DEFAULT, activity.getState());
        // A positive value shows that startMain stored the time the app started.
        assertTrue(preference().getLong("AppStartDay", 0) > 0);
    }

    /**
     * Clicks one of the AlertDialog's buttons (a DialogInterface.BUTTON_* constant), then idles so
     * that work posted by the click runs before the next assertion. The fragment's dialog must
     * already be showing, or getDialog returns null.
     */
    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void newDayMakesTheCharacterDirtyAndHungryAndTheRoutineLeadsToTheBath() {
        // Two days back (2 × 86400000 ms) makes this start a new day, which the following asserts
        // show as the dusty canvas and the warning icons on both scene buttons.
        preference().edit().putLong("AppStartDay", System.currentTimeMillis() - 2 * 86400000L).commit();
        gamePreference().edit().putInt("SecondaryCoins", 2400).commit();
        startMain();
        assertEquals("dust_0", imageOf(activity, R.id.canvas));
        assertEquals("bath_warning", imageOf(activity, R.id.sc1_sc2_transit_btn));
        assertEquals("kitchen_warning", imageOf(activity, R.id.sc1_sc3_transit_btn));

        // The dialog tagged "tag" is the rating prompt. Its positive button records AppRated and
        // opens the store page for this package.
        press(dialog(activity, "tag"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(preference().getBoolean("AppRated", false));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.garrelix.krish", market.getDataString());

        // While a bath is due, a tap on the character opens the routine dialog with the needs_bath
        // message. Accepting it opens the bath scene, clears NeedBath and swaps both bath buttons
        // to their bath_N icons.
        tap(120, 145);
        DialogFragment routine = dialog(activity, "routineTag");
        assertEquals(R.string.needs_bath, routine.getArguments().getInt(DailyRoutineDialog.DIALOG_MSG_ID_KEY));
        press(routine, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity, R.id.sc2_soap_btn));
        assertFalse(preference().getBoolean("NeedBath", true));
        assertEquals("bath_1", imageOf(activity, R.id.sc1_sc2_transit_btn));
        assertEquals("bath_3", imageOf(activity, R.id.sc3_sc2_transit_btn));
    }

    @Test
    public void kickZonePlaysItsFramesWithSoundAndEndsInTheIdleLoop() {
        // The point (120,145) is the kick zone. The state turns RUNNING at once, the kick sound
        // plays, and the state comes back to DEFAULT on the idle frame.
        startMain();
        tap(120, 145);
        assertEquals(State.RUNNING, activity.getState());
        assertTrue(played.contains(sound(R.raw.kick)));
        // The frame name carries the animation and its frame index, so a prefix match passes on
        // any kick frame.
        await(() -> imageOf(activity, R.id.canvas).startsWith("kick_0_"));
        await(() -> activity.getState() == State.DEFAULT);
        assertEquals("default_0", imageOf(activity, R.id.canvas));

        // (120,270) hits no zone here: the state stays DEFAULT and played still holds only the
        // kick sound.
        tap(120, 270);
        assertEquals(State.DEFAULT, activity.getState());
        assertEquals(1, played.size());
    }

    @Test
    public void bathSoapTogglesAndSplashesOnlyWithoutSoap() {
        startedEarlierToday(2400);
        startMain();
        // Entering the bath hides the dress button. The first soap click puts soap on, and while
        // soapy a tap at (120,250) leaves the state DEFAULT.
        click(R.id.sc1_sc2_transit_btn);
        assertFalse(shown(activity, R.id.sc1_dress_btn));
        click(R.id.sc2_soap_btn);
        await(() -> activity.getState() == State.DEFAULT);
        assertEquals("soap_0_default", imageOf(activity, R.id.canvas));
        tap(120, 250);
        assertEquals(State.DEFAULT, activity.getState());

        // The second click removes the soap with its own sound. After that, the same tap runs the
        // splash animation.
        click(R.id.sc2_soap_btn);
        assertTrue(played.contains(sound(R.raw.soap_remove)));
        await(() -> activity.getState() == State.DEFAULT);
        assertEquals("scene_bath_default", imageOf(activity, R.id.canvas));
        tap(120, 250);
        assertEquals(State.RUNNING, activity.getState());
        assertTrue(played.contains(sound(R.raw.splash)));
        await(() -> activity.getState() == State.DEFAULT);
    }

    @Test
    public void afterTheRatingPromptIsPutOffTheDueBathStillPlaysTheSoap() {
        // The prompt is put off, so AppRated stays false. The bath still due from the new day
        // makes the soap click play the soap animation and its sound (state RUNNING).
        preference().edit().putLong("AppStartDay", System.currentTimeMillis() - 2 * 86400000L).commit();
        startMain();
        press(dialog(activity, "tag"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(preference().getBoolean("AppRated", false));
        click(R.id.sc1_sc2_transit_btn);
        click(R.id.sc2_soap_btn);
        assertEquals(State.RUNNING, activity.getState());
        assertTrue(played.contains(sound(R.raw.soap)));
    }

    /**
     * Builds a DragEvent at a point given on a 240 by 320 grid, scaled to the display's pixel
     * size, and dispatches it to the canvas. result is the drop outcome that ACTION_DRAG_ENDED
     * reports. For example, (120,110) on a 480 by 640 display lands at pixel (240,220).
     */
    private void drag(int action, float gridX, float gridY, boolean result) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        DragEvent event = DragEvent.obtain(action, gridX * metrics.widthPixels / 240, gridY * metrics.heightPixels / 320,
                0, 0, 0, null, null, null, null, null, result);
        activity.findViewById(R.id.canvas).dispatchDragEvent(event);
        idle();
    }

    @Test
    public void aFoodDroppedOnTheMouthIsEatenAndComesBackWhenTheKitchenIsLeft() {
        startedEarlierToday(2400);
        preference().edit().putBoolean("IsHungry", true).commit();
        startMain();
        click(R.id.sc1_sc3_transit_btn);
        assertTrue(shown(activity, R.id.sc3_scroll));
        View apple = activity.findViewById(R.id.apple);
        // A long press starts dragging the food and hides it until the drag ends.
        assertTrue(apple.performLongClick());
        assertEquals(View.INVISIBLE, apple.getVisibility());
        drag(DragEvent.ACTION_DRAG_STARTED, 10, 10, false);
        // Moving over (120,110), the mouth, opens it with the mouthopen sound. Dropping there eats
        // the food, clears IsHungry and sets the kitchen button to food_1.
        drag(DragEvent.ACTION_DRAG_LOCATION, 120, 110, false);
        assertTrue(played.contains(sound(R.raw.mouthopen)));
        await(() -> imageOf(activity, R.id.canvas).equals("mouthopen_0_default"));
        drag(DragEvent.ACTION_DROP, 120, 110, false);
        assertTrue(played.contains(sound(R.raw.eat)));
        assertFalse(preference().getBoolean("IsHungry", true));
        assertEquals("food_1", imageOf(activity, R.id.sc1_sc3_transit_btn));
        // Because the drag ended with result true, the eaten apple stays hidden.
        drag(DragEvent.ACTION_DRAG_ENDED, 0, 0, true);
        await(() -> imageOf(activity, R.id.canvas).startsWith("eat_0_"));
        await(() -> activity.getState() == State.DEFAULT);
        assertEquals(View.INVISIBLE, apple.getVisibility());

        View biscuit = activity.findViewById(R.id.biscuit);
        assertTrue(biscuit.performLongClick());
        // A biscuit dropped at (10,300) with result false comes back into view as soon as the drag
        // ends.
        drag(DragEvent.ACTION_DROP, 10, 300, false);
        drag(DragEvent.ACTION_DRAG_ENDED, 0, 0, false);
        assertEquals(View.VISIBLE, biscuit.getVisibility());

        // Leaving the kitchen brings the eaten apple back.
        click(R.id.sc3_sc1_transit_btn);
        assertEquals(View.VISIBLE, apple.getVisibility());
    }

    @Test
    public void thresholdSeekBarSavesTheNewValueAndHandsItToTheRecorder() throws Exception {
        startMain();
        click(R.id.sc1_recorder_btn);
        assertTrue(shown(activity, R.id.sc1_recorder_threshold_layout));
        idleFor(100);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.recorder_threshold);
        assertEquals(5000, seekBar.getProgress());
        // A touch at three quarters of the bar's width moves the progress from its stored 5000 to
        // above 20000. The new value must reach both the preference and the recorder.
        float x = seekBar.getWidth() * 0.75f, y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        int threshold = seekBar.getProgress();
        assertTrue(threshold > 20000);
        assertEquals(threshold, preference().getInt(AudioRecorder.LISTENING_THRESHOLD_KEY, 0));
        Field recorderThreshold = AudioRecorder.class.getDeclaredField("threshold");
        recorderThreshold.setAccessible(true);
        // getInt(null) reads a static field, so the recorder's threshold is one value shared by
        // the whole class.
        assertEquals(threshold, recorderThreshold.getInt(null));

        // the next start's first touch lifts the thumb where it is: the threshold stays
        controller.pause().stop().destroy();
        startMain();
        click(R.id.sc1_recorder_btn);
        idleFor(100);
        seekBar = (SeekBar) activity.findViewById(R.id.recorder_threshold);
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(threshold, seekBar.getProgress());
        assertEquals(threshold, preference().getInt(AudioRecorder.LISTENING_THRESHOLD_KEY, 0));
        assertEquals(threshold, recorderThreshold.getInt(null));
    }

    @Test
    public void anOwnedDressButtonTogglesTheDressAndItsIcon() {
        startedEarlierToday(2400);
        preference().edit().putBoolean("dress2", true).commit();
        startMain();
        click(R.id.sc1_dress_btn);
        assertTrue(shown(activity, R.id.sc1_dress_menu));
        click(R.id.sc1_dress2_btn);
        assertFalse(shown(activity, R.id.sc1_dress_menu));
        assertEquals("default_2", imageOf(activity, R.id.canvas));
        assertEquals("dress0", imageOf(activity, R.id.sc1_dress2_btn));
        click(R.id.sc1_dress_btn);
        click(R.id.sc1_dress2_btn);
        assertEquals("default_0", imageOf(activity, R.id.canvas));
        assertEquals("dress2", imageOf(activity, R.id.sc1_dress2_btn));
    }

    @Test
    public void diamondButtonRotatesThenAWatchedVideoUnlocksThePunch() {
        startMain();
        // The first diamond click plays the free rotate animation with its sound.
        click(R.id.sc1_diamond_btn);
        assertTrue(played.contains(sound(R.raw.rotate)));
        await(() -> imageOf(activity, R.id.canvas).startsWith("rotate_0_"));
        await(() -> activity.getState() == State.DEFAULT);

        // A second click, with nothing unlocked, opens the premium dialog and does not animate.
        // Watching the video stores ANIM_UNLOCK_TIME, checked to lie within the last minute, and
        // from then on the click plays punch.
        click(R.id.sc1_diamond_btn);
        assertEquals(State.DEFAULT, activity.getState());
        DialogFragment premium = dialog(activity, PremiumAnimationDialog.TAG);
        premium.getDialog().findViewById(R.id.watch_add).performClick();
        idle();
        long unlocked = preference().getLong(AppConst.ANIM_UNLOCK_TIME, 0);
        assertTrue(System.currentTimeMillis() - unlocked < 60000);

        click(R.id.sc1_diamond_btn);
        assertTrue(played.contains(sound(R.raw.punch)));
        await(() -> imageOf(activity, R.id.canvas).startsWith("punch_0_"));
        await(() -> activity.getState() == State.DEFAULT);
    }

    @Test
    public void anUnlockOlderThanADayNoLongerCounts() {
        startedEarlierToday(2400);
        // An unlock 86400000 ms plus one second ago is more than a day old. The second click
        // therefore opens the premium dialog again, and no punch sound plays.
        preference().edit().putLong(AppConst.ANIM_UNLOCK_TIME, System.currentTimeMillis() - 86400000L - 1000).commit();
        startMain();
        click(R.id.sc1_diamond_btn);
        await(() -> activity.getState() == State.DEFAULT);
        click(R.id.sc1_diamond_btn);
        assertNotNull(dialog(activity, PremiumAnimationDialog.TAG));
        assertFalse(played.contains(sound(R.raw.punch)));
    }

    @Test
    public void billingAtStartConsumesDiamondPacksAndRestoresDresses() {
        // OWNED holds what the store reports as owned at start. The 5000 diamond pack is consumed:
        // it adds 5000 to 2400 for 7400 and drops out of OWNED. The dress is kept and written to
        // preferences, and since no remove-ad item was added, the ad stays.
        IabHelper.OWNED.add(AppConst.SKU_DIAMONDS_5000);
        IabHelper.OWNED.add(AppConst.SKU_DRESS_2);
        startMain();
        assertEquals("7400", balance());
        assertEquals(7400, gamePreference().getInt("SecondaryCoins", 0));
        assertFalse(IabHelper.OWNED.contains(AppConst.SKU_DIAMONDS_5000));
        assertTrue(preference().getBoolean(AppConst.SKU_DRESS_2, false));
        assertTrue(shown(activity, R.id.adView));
    }

    @Test
    public void infoPanelPausesTheSceneAndItsExitRestoresIt() {
        startMain();
        // The info panel hides the scene buttons and makes the ad INVISIBLE, which keeps its
        // layout space, and it sets INTERRUPTED. A pause and resume meanwhile must not bring back
        // DEFAULT; only info_exit does.
        click(R.id.sc1_app_info_btn);
        assertTrue(shown(activity, R.id.app_info));
        assertFalse(shown(activity, R.id.sc1_diamond_btn));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(State.INTERRUPTED, activity.getState());
        controller.pause().resume();
        assertEquals(State.INTERRUPTED, activity.getState());

        click(R.id.info_exit);
        assertFalse(shown(activity, R.id.app_info));
        assertTrue(shown(activity, R.id.sc1_diamond_btn));
        assertTrue(shown(activity, R.id.adView));
        assertEquals(State.DEFAULT, activity.getState());
    }

    @Test
    public void pauseStopsAnimationAndMicrophoneAndResumeRestartsTheIdleLoop() {
        startMain();
        // paused before the microphone's start delay is over: it does not start in the background
        controller.pause();
        idleFor(300);
        SystemClock.sleep(100);
        // No RecorderLog line starting with getInstance means the recorder was never created while
        // paused.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RecorderLog"))
            assertFalse(item.msg.startsWith("getInstance"));
        controller.resume();
        idleFor(300);
        // After resume, the microphone starts once its delay is over and reaches RECORDING.
        await(() -> AudioRecorder.audioRecorder != null && AudioRecorder.audioRecorder.getState() == AudioRecorder.State.RECORDING);
        tap(120, 145);
        await(() -> imageOf(activity, R.id.canvas).startsWith("kick_0_"));
        // Pausing mid-kick sets INTERRUPTED and stops the recorder. The canvas frame read after a
        // wait must be unchanged 300 ms later, which shows the animation has halted.
        controller.pause();
        assertEquals(State.INTERRUPTED, activity.getState());
        await(() -> AudioRecorder.audioRecorder.getState() == AudioRecorder.State.STOPPED);
        SystemClock.sleep(200);
        idle();
        String stopped = imageOf(activity, R.id.canvas);
        SystemClock.sleep(300);
        idle();
        assertEquals(stopped, imageOf(activity, R.id.canvas));
        assertEquals(State.INTERRUPTED, activity.getState());

        // Resume returns the state to DEFAULT and restarts the canvas's AnimationDrawable, the
        // idle loop.
        controller.resume();
        assertEquals(State.DEFAULT, activity.getState());
        assertTrue(((AnimationDrawable) ((ImageView) activity.findViewById(R.id.canvas)).getDrawable()).isRunning());
    }

    @Test
    public void runGameOpensTheUnityPlayerWhoseReviveVideoReachesUnity() {
        startMain();
        // The first showAd earns the reward and closes. Both events reach Unity as
        // UnitySendMessage log lines to object ads, method chAdsRevive.
        click(R.id.sc1_run_game_btn);
        ActivityController<UnityPlayerActivity> unity = follow(activity, UnityPlayerActivity.class);
        idle();
        unity.get().showAd();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            messages.add(item.msg);
        assertTrue(messages.contains("UnitySendMessage ads chAdsRevive onRewarded"));
        assertTrue(messages.contains("UnitySendMessage ads chAdsRevive onAdClosed"));

        // The second showAd only shows the failed_to_load_ad toast.
        unity.get().showAd();
        assertEquals(activity.getString(R.string.failed_to_load_ad), ShadowToast.getTextOfLatestToast());
        unity.pause().stop().destroy();
    }

    @Test
    public void testAndSetStateChangesExactlyFromTheTestedStateOrInexactlyFromAnyOtherButInterrupted() {
        // Traced from these calls: with exact true, the state changes only when it equals tested.
        // With exact false, it changes only when it differs from tested and is not INTERRUPTED. So
        // from LISTEN, (LISTEN, RUNNING, false) fails; from INTERRUPTED, (RUNNING, RUNNING, false)
        // fails; and only an exact test leaves INTERRUPTED.
        startMain();
        assertFalse(activity.testAndSetState(State.TALK, State.DEFAULT, true));
        assertEquals(State.DEFAULT, activity.getState());
        assertTrue(activity.testAndSetState(State.DEFAULT, State.LISTEN, true));
        assertFalse(activity.testAndSetState(State.LISTEN, State.RUNNING, false));
        assertEquals(State.LISTEN, activity.getState());
        assertTrue(activity.testAndSetState(State.RUNNING, State.RUNNING, false));
        assertFalse(activity.testAndSetState(State.RUNNING, State.RUNNING, false));

        assertTrue(activity.testAndSetState(State.INTERRUPTED, State.INTERRUPTED, false));
        assertFalse(activity.testAndSetState(State.RUNNING, State.RUNNING, false));
        assertFalse(activity.testAndSetState(State.INTERRUPTED, State.INTERRUPTED, false));
        assertEquals(State.INTERRUPTED, activity.getState());
        assertTrue(activity.testAndSetState(State.INTERRUPTED, State.DEFAULT, true));
        assertEquals(State.DEFAULT, activity.getState());
    }

    @Test
    public void theSameDayKeepsTheStoredNeedsAndAnOldBalanceMovesToTheSharedKey() {
        // An AppStartDay of now is the same day, so no rating prompt appears and the stored
        // NeedBath keeps the dusty look. The 777 under the app preference key currency moves to
        // SecondaryCoins in the game preferences, and currency is removed.
        preference().edit().putLong("AppStartDay", System.currentTimeMillis()).putBoolean("NeedBath", true)
                .putInt("currency", 777).commit();
        startMain();
        assertNull(dialog(activity, "tag"));
        assertEquals("dust_0", imageOf(activity, R.id.canvas));
        assertEquals("777", balance());
        assertEquals(777, gamePreference().getInt("SecondaryCoins", 0));
        assertFalse(preference().contains("currency"));
    }
}
