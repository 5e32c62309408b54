/*
 * A sprite built from the pause_button drawable whose position is reset on every move instead of
 * advancing by speed.
 */
package com.garrelix.game.flying.sprites;

import com.garrelix.game.flying.Game;
import com.garrelix.game.flying.GameView;
import com.garrelix.game.flying.Util;
import com.garrelix.krish.R;

public class PauseButton extends Sprite {
    
    public PauseButton(GameView view, Game game) {
        super(view, game);
        
        bitmap = Util.getScaledBitmapAlpha8(game, R.drawable.pause_button);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }
    
    @Override
    public void move() {
        // The right edge sits flush with the view, so the button follows any change of view width.
        x = view.getWidth() - width;
        y = 0;
    }
}
