package com.garrelix.game.flying.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.garrelix.game.flying.Game;
import com.garrelix.game.flying.GameView;

/**
 * A bitmap that moves by its speeds on every frame. Its bitmap is an ALPHA_8 mask, drawn in the
 * colour of its paint.
 */
public abstract class Sprite {
    protected GameView view;
    protected Game game;
    protected Bitmap bitmap;
    protected final Paint paint = new Paint();
    protected int x, y, width, height, speedX, speedY;
    
    public Sprite(GameView view, Game game) {
        this.view = view;
        this.game = game;
    }
    
    public void move() {
        x += speedX;
        y += speedY;
    }
    
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, x, y, paint);
    }
    
    public boolean isTouched(float touchX, float touchY) {
        // A half-open box: a touch exactly on x + width or y + height misses.
        return touchX >= x && touchX < x + width && touchY >= y && touchY < y + height;
    }
    
    /** Gone past the left edge or below the bottom: it can't come back. */
    public boolean hasLeftScreen() {
        // Only leaving to the left or downward counts. A sprite above the top or right of the
        // screen is kept.
        return x + width < 0 || y > view.getHeight();
    }
    
    public int getX() {
        return x;
    }
    
    public int getY() {
        return y;
    }
}
