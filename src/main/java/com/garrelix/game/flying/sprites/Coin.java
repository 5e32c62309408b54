package com.garrelix.game.flying.sprites;

import android.graphics.Color;

import com.garrelix.game.flying.Game;
import com.garrelix.game.flying.GameView;
import com.garrelix.game.flying.Util;
import com.garrelix.krish.R;

public class Coin extends PowerUp {
    /** Diamonds a collected coin adds to the balance. */
    public static final int VALUE = 10;
    
    public Coin(GameView view, Game game) {
        super(view, game);
        
        bitmap = Util.getScaledBitmapAlpha8(game, R.drawable.coin);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // PowerUp placed it while its height was still 0: lift it just above the top edge.
        y = 0 - height;
        // The colour the ALPHA_8 mask is drawn in.
        paint.setColor(Color.rgb(255, 200, 0));
    }
    
    @Override
    public void onCollect() {
        // Only adds to the run's count. Game writes it into the balance on pause.
        game.addCoins(VALUE);
    }
}
