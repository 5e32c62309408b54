/*
 * Builds its screen in code, with no layout file: a wrap-content Button centred by the FrameLayout
 * gravity, whose click starts Game through an explicit intent. No extras are passed and no result
 * is awaited.
 */
package com.garrelix.game.flying;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garrelix.krish.R;

/**
 * The fly game's start screen: one Play button that starts the game.
 */
public class MainActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button play = new Button(this);
        play.setText(R.string.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Game.class));
            }
        });
        // The button is the content view's only child, which is how GameTest finds it at index 0
        // to click it.
        setContentView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
