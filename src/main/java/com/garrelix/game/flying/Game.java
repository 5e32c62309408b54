package com.garrelix.game.flying;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.garrelix.krish.util.AppConst;

/**
 * Runs the fly game. The coins collected in a run join the shared diamond balance when the game
 * pauses, which MainActivity of the app reads again in onStart.
 */
public class Game extends Activity {
    private GameView gameView;
    private int coins;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameView = new GameView(this);
        setContentView(gameView);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        gameView.start();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        gameView.stop();
        // Adds the run's coins to the balance read just before writing. Zeroing them afterwards
        // keeps a second pause in the same run from counting them again.
        if (coins > 0) {
            SharedPreferences gamePreference = getSharedPreferences(AppConst.GAME_PREFERENCE_KEY, Context.MODE_MULTI_PROCESS);
            int balance = gamePreference.getInt(AppConst.PurchaseParameters.GAME_CURRENCY, 0);
            gamePreference.edit().putInt(AppConst.PurchaseParameters.GAME_CURRENCY, balance + coins).commit();
            coins = 0;
        }
    }
    
    /**
     * Called by a collected power-up. The sum is only saved on pause.
     */
    public void addCoins(int amount) {
        coins += amount;
    }
}
