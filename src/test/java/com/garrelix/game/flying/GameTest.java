/*
 * Robolectric tests of the fly game as it is reached from the main scene. openGame clicks the fly
 * button, follows each started activity and takes the GameView out of the game's content. The
 * tests advance the main looper's clock, so the frame loop runs a known number of 33 ms frames.
 */
package com.garrelix.game.flying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.garrelix.game.flying.sprites.PowerUp;
import com.garrelix.krish.AppTestBase;
import com.garrelix.krish.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends AppTestBase {
    private ActivityController<Game> game;
    private GameView view;

    /** The fly button, then the start screen's Play button. */
    private void openGame() {
        startMain();
        click(R.id.sc1_fly_game_btn);
        // The main scene is paused and stopped as it would be when the start screen covers it, so
        // it can be restarted later to show the new balance.
        controller.pause().stop();
        Activity startScreen = follow(activity, MainActivity.class).get();
        ((ViewGroup) startScreen.findViewById(android.R.id.content)).getChildAt(0).performClick();
        game = follow(startScreen, Game.class);
        view = (GameView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private void tapGame(float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
    }

    @Test
    public void powerUpsFallInFromTheTopRightAndThePauseButtonStopsAndRestartsTheLoop() {
        openGame();
        // 2000 ms holds 60 frames of 33 ms (1980 ms), so exactly one power-up has appeared; the
        // next is due at frame 120.
        idleFor(2000);
        assertEquals(1, view.powerUps.size());
        PowerUp coin = view.powerUps.get(0);
        int x = coin.getX(), y = coin.getY();
        assertTrue(x >= view.getWidth() * 3 / 4 && y < 0);
        idleFor(330);
        assertTrue(coin.getX() < x && coin.getY() > y);

        // A tap near the top-right corner hits the pause button; the same tap further down resumes
        // the loop.
        tapGame(view.getWidth() - 5, 5);
        x = coin.getX();
        y = coin.getY();
        idleFor(500);
        assertEquals(x, coin.getX());
        assertEquals(y, coin.getY());
        tapGame(view.getWidth() - 5, 5);
        idleFor(100);
        assertTrue(coin.getX() < x);
    }

    @Test
    public void aTappedCoinIsCountedIntoTheBalanceThatTheMainSceneShowsOnReturn() {
        openGame();
        // 2300 ms is about 69 frames, so the coin has moved for a few frames and is still on
        // screen.
        idleFor(2300);
        PowerUp coin = view.powerUps.get(0);
        tapGame(coin.getX() + 5, coin.getY() + 5);
        assertTrue(view.powerUps.isEmpty());
        game.pause().stop().destroy();
        controller.restart().resume();
        // The restarted main scene reads the balance again; the result is Coin.VALUE, 10, above
        // the balance it started with.
        assertEquals("2410", balance());
    }
}
