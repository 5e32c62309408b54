/*
 * Hosts a Unity player view full-screen and forwards the activity's lifecycle, configuration,
 * focus, key and motion events to it. An AdManager is created in onCreate alongside the player and
 * receives the same lifecycle calls, each guarded by a null check. The player is handed to the
 * AdManager right after creation, so that showAd, which delegates to showRewardedVideo, has a
 * player set. Both objects must be created in onCreate before any later callback uses them.
 */
package com.os.prince;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	/**
	 * Assigned only in onCreate, so it is null before that; every use checks for null first.
	 */
	private AdManager adManager;
	/// 主要逻辑页面Ad
	/// 生命周期的处理
	public interface UnityAdInterface {
		/// Unity 初始化方法
		void onCreate();
		void onDestroy();
		void onStart();
		void onStop();
		/// 实际显示广告的逻辑
		boolean showRewardedVideo();
		/// 设置UnityPlayer
		void setUnityPlayer(UnityPlayer player);
		/**
		 * Lets an implementation receive the Context it works with, alongside the player passed to
		 * setUnityPlayer.
		 */
		void setContext(Context context);
	};


	// Setup activity layout
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		Log.e("UnityLCLog", "UnityPlayerActivity ====> onCreate");
		// Window features must be requested before setContentView, otherwise the framework throws,
		// so this runs at the very start.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Requests an opaque 32-bit surface format for the window that the Unity view renders
		// into.
		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);

		Log.e("AdLog", "UnityPlayerActivity onCreate ====> performing : AdInit, onCreate, setUnityPlayer");
		adManager = new AdManager(this);
		adManager.onCreate();
		adManager.setUnityPlayer(mUnityPlayer); /// 初始化的时候就要给adInterface设置UnityPlayer !!!!!!!!!!!!!
		mUnityPlayer.requestFocus();
	}

	/**
	 * Public entry point that triggers a rewarded video through the ad manager; if called before
	 * onCreate it only logs.
	 */
	public void showAd() {
		Log.e("UnityGame","showAd called unityAdInterface : ");
		if (adManager != null) {
			Log.e("AdLog", "UnityPlayerActivity ====> showAd : calling showRewardedVideo");
			adManager.showRewardedVideo();
		} else {
			Log.e("AdLog", "UnityPlayerActivity ====> showAd : adManager is null");
		}
	}

	@Override protected void onDestroy ()
	{
		Log.e("UnityLCLog", "UnityPlayerActivity ====> onDestroy");
		Log.e("AdLog", "UnityPlayerActivity ====> onDestroy : should call onDestroy");
		if (adManager != null) {
			adManager.onDestroy();
		}
		// The ad manager is torn down before the Unity player quits.
		mUnityPlayer.quit();
		super.onDestroy();
	}

	// Pause Unity
	@Override protected void onPause()
	{
		Log.e("UnityLCLog", "UnityPlayerActivity ====> onPause");
        super.onPause();
		Log.e("AdLog", "UnityPlayerActivity ====> onPause : should call onPause");
		if (adManager != null) {
			adManager.onPause();
		}
		// The ad manager is paused before the Unity player; on resume the order is reversed.
		mUnityPlayer.pause();
	}
	@Override
	protected void onStart() {
		super.onStart();
		Log.e("UnityLCLog", "UnityPlayerActivity ====> onStart");
		Log.e("AdLog", "UnityPlayerActivity ====> onStart : should call onStart");
		if (adManager != null) {
			adManager.onStart();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.e("UnityLCLog", "UnityPlayerActivity ====> onStop");
		Log.e("AdLog", "UnityPlayerActivity ====> onStop : should call onStop");
		if (adManager != null) {
			adManager.onStop();
		}
	}
	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();
		Log.e("UnityLCLog", "UnityPlayerActivity ====> onResume");
		Log.e("AdLog", "UnityPlayerActivity ====> onResume : should call onResume");
		if (adManager != null) {
			adManager.onResume();
		}
		mUnityPlayer.resume();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events go straight to Unity; all other key events take normal dispatch
		// and reach onKeyDown or onKeyUp.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Key and motion events are injected into Unity, and the return value reports whether Unity
	 * consumed them.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event);  }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
}
