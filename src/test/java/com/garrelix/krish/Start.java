package com.garrelix.krish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's Start command: starts MainActivity (or the activity named by -Dactivity) through its
 * real lifecycle, renders its window to target/screen.png and prints each visible view. Not part of
 * the suite: its name matches none of surefire's test patterns, and it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * Starts the activity, idles, saves a screenshot, prints the visible views and closes the
     * activity.
     */
    @Test
    public void start() throws Exception {
        // sounds and recordings play for half a second
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // -Dactivity must name an Activity subclass, or asSubclass throws ClassCastException.
        Class<? extends Activity> activityClass =
                Class.forName(System.getProperty("activity", MainActivity.class.getName())).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass).setup();
        // Runs the posted work so the window has been laid out before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = controller.get().getWindow().getDecorView();
        // The qualifiers give 360 × 640 dp at xhdpi, which is 2 px per dp, so the image is 720 ×
        // 1280.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activityClass.getName() + " started; target/screen.png holds its screen. Visible views:");
        print(decor);
        // leaving the app stops its animation, sound and microphone
        controller.pause().stop().destroy();
    }

    /**
     * Prints one line per visible view, depth first. A view that is not VISIBLE is skipped
     * together with its subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views without an id print "-".
        String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println("  " + id + " " + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
