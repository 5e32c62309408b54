// Stand-in for the Unity engine's player (the run game is a Unity build, not rebuilt here): a plain
// view saying "Unity game" that takes the activity's lifecycle and input calls, and
// UnitySendMessage logs its three arguments.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;

/**
 * The real UnityPlayer is a FrameLayout; this is a plain View, so it holds no children.
 */
public class UnityPlayer extends View {
    public static final String TAG = "UnityPlayer";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + " " + method + " " + message);
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    public void configurationChanged(Configuration newConfig) {}

    public void windowFocusChanged(boolean hasFocus) {}

    /** The placeholder runs no game, so it consumes no input. */
    public boolean injectEvent(InputEvent event) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(30, 30, 60));
        paint.setTextSize(getHeight() / 10f);
        canvas.drawText("Unity game", getWidth() / 2f, getHeight() / 2f, paint);
    }
}
