package com.garrelix.game.flying.sprites;

import com.garrelix.game.flying.Game;
import com.garrelix.game.flying.GameView;

public abstract class PowerUp extends Sprite {
    public PowerUp(GameView view, Game game) {
        super(view, game);
        init();
    }
    
    private void init() {
        // start just above the top edge, near the right side, and fall at a random speed
        x = view.getWidth() * 4 / 5;
        // Negative y places the sprite above the visible area, so it enters from the top as it
        // falls.
        y = 0 - height;
        // Negative speed moves the power-up left, against the view's scroll direction.
        speedX = -view.getSpeedX();
        // Vertical speed is 0.5 to 1.5 times the scroll speed, truncated. For example, a scroll
        // speed of 10 gives 5 to 14.
        speedY = (int) (view.getSpeedX() * (Math.random() + 0.5));
    }
    
    /** A tap collects the power-up. */
    public abstract void onCollect();
}
