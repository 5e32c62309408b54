package com.garrelix.game.flying;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Util {
    /** Sprites are a tenth of the screen's width. */
    private static final int SPRITES_PER_SCREEN_WIDTH = 10;

    /**
     * Decodes the drawable scaled to the screen, keeping its aspect ratio, as an ALPHA_8 bitmap: only
     * its shape is kept, and it is drawn in the colour of the sprite's paint.
     */
    public static Bitmap getScaledBitmapAlpha8(Context context, int drawableId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        int width = context.getResources().getDisplayMetrics().widthPixels / SPRITES_PER_SCREEN_WIDTH;
        // Keeps the aspect ratio: a 200 x 100 drawable on a 1080-wide screen becomes 108 x 54.
        // Integer division rounds down.
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ALPHA_8, false);
    }
}
