package com.garrelix.game.flying;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.garrelix.game.flying.sprites.Coin;
import com.garrelix.game.flying.sprites.PauseButton;
import com.garrelix.game.flying.sprites.PowerUp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The fly game's screen: a frame loop on the main thread moves every sprite and redraws. A
 * power-up falls in every couple of seconds and is collected by a tap; the pause button stops and
 * restarts the loop.
 */
public class GameView extends View {
    /** About 30 frames a second. */
    private static final long FRAME_MILLIS = 33;
    /** A new power-up every 60 frames, about two seconds. */
    private static final int FRAMES_PER_POWER_UP = 60;
    
    private final Game game;
    private final PauseButton pauseButton;
    final List<PowerUp> powerUps = new ArrayList<>();
    private boolean paused;
    private int frame;
    private int speedX;
    
    /**
     * Reposts itself after every frame, so start and stop must remove the pending post before
     * anything else.
     */
    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            nextFrame();
            postDelayed(this, FRAME_MILLIS);
        }
    };
    
    public GameView(Game game) {
        super(game);
        this.game = game;
        pauseButton = new PauseButton(this, game);
        setBackgroundColor(Color.rgb(135, 206, 235));
    }
    
    /** The scroll speed, in pixels a frame: a fiftieth of the width. */
    public int getSpeedX() {
        return speedX;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width of 500 gives 10 pixels a frame. Until the first layout it is 0.
        speedX = w / 50;
    }
    
    /** Runs the loop unless the player paused it. */
    public void start() {
        // Removing first means a resume and a pause-button tap can never leave two loops posted,
        // which would double the speed.
        removeCallbacks(frameLoop);
        if (!paused)
            post(frameLoop);
    }
    
    public void stop() {
        removeCallbacks(frameLoop);
    }
    
    private void nextFrame() {
        // Pre-increment, so the first power-up comes on frame 60, not frame 0.
        if (++frame % FRAMES_PER_POWER_UP == 0)
            powerUps.add(new Coin(this, game));
        pauseButton.move();
        Iterator<PowerUp> it = powerUps.iterator();
        while (it.hasNext()) {
            PowerUp powerUp = it.next();
            powerUp.move();
            // Removed through the iterator, since removing from the list while looping would throw
            // ConcurrentModificationException.
            if (powerUp.hasLeftScreen())
                it.remove();
        }
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        for (PowerUp powerUp : powerUps)
            powerUp.draw(canvas);
        pauseButton.draw(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a press acts. Other events still return true so the gesture keeps coming here.
        if (event.getAction() != MotionEvent.ACTION_DOWN)
            return true;
        float x = event.getX(), y = event.getY();
        if (pauseButton.isTouched(x, y)) {
            // When paused, start() only clears the pending frame, so the loop stops. When
            // unpaused, it posts the frame again.
            paused = !paused;
            start();
        } else if (!paused) {
            Iterator<PowerUp> it = powerUps.iterator();
            while (it.hasNext()) {
                PowerUp powerUp = it.next();
                if (powerUp.isTouched(x, y)) {
                    powerUp.onCollect();
                    it.remove();
                    invalidate();
                    // One tap collects at most one power-up, the first in the list under the
                    // finger.
                    break;
                }
            }
        }
        return true;
    }
}
