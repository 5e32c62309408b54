/*
 * Walks the user through the runtime permissions listed in the launching intent, one at a time,
 * and returns the outcome to the caller as an activity result. createArgumentsForPermission skips
 * permissions that are already granted and builds arguments for the first one that is not.
 * setFragment then shows a PermissionFragment for that permission or, once none remain, sends the
 * result and finishes. currentIndex and granted hold the progress and are saved across recreation.
 * The fragment's cancel callback and the return from the settings screen each move the walk on.
 */
package com.garrelix.krish;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.garrelix.krish.util.AppConst;
import com.garrelix.krish.util.PermissionHelper;

public class PermissionDialogActivity extends AppCompatActivity
		implements PermissionFragment.PermissionFragmentCallback
{

	/**
	 * Index into requestedPermissions of the permission now shown; it equals the array length once
	 * the walk has passed every entry.
	 */
	private int
			currentIndex = 0;

	public final static String
			PERMISSION_REQUEST = "PermReq",
			PERMISSION_DIALOG_TITLE = "Title",
			PERMISSION_RATIONALE = "Rationale",
			PERMISSION_RESULT = "PermResult",
			CRITICAL_PERMISSION_DENIED = "CriticalPermDenied",
			REQUEST_PERMISSION_KEY = "RequestPermission";

	private static final String
			GRANTED_KEY = "GrantedKey",
			INDEX_KEY = "IndexKey";

	/**
	 * Parallel to requestedPermissions; an entry becomes true only when the walk in
	 * createArgumentsForPermission finds that permission granted.
	 */
	boolean[]
			granted;

	String[]
			requestedPermissions;

	/**
	 * True when any permission in PermissionHelper.criticalPermissions is not granted;
	 * checkCriticalPermissions recomputes it on cancel, back press and the settings return.
	 */
	private boolean
			criticalPermissionDenied = false;

	private FragmentManager
			fragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e("LifeCycleLog","onCreate called");
		// Restored before getDataFromIntent and setFragment, so a recreated activity resumes at
		// the same permission instead of the first.
		if(savedInstanceState != null)
            currentIndex = savedInstanceState.getInt(INDEX_KEY,0);
		setContentView(R.layout.permission_dialog_activity);
		// Finishes if no permissions are passed, and then no fragment is set.
		getDataFromIntent(savedInstanceState);
		fragmentManager = getFragmentManager();
		// createArgumentsForPermission indexes requestedPermissions, which is null or empty
		// whenever getDataFromIntent has called finish.
		if(!isFinishing())
			setFragment();
	}

	private void getDataFromIntent(Bundle savedInstanceState)
	{
		Intent i = getIntent();
		requestedPermissions = i.getStringArrayExtra(REQUEST_PERMISSION_KEY);
		if(requestedPermissions != null && requestedPermissions.length > 0)
		{
			// Restoring the saved array keeps the grants recorded before recreation; a fresh array
			// starts with every entry false.
			if(savedInstanceState != null)
				granted = savedInstanceState.getBooleanArray(GRANTED_KEY);
			else
				granted = new boolean[requestedPermissions.length];
		}
		else
		{
			Log.e("LifecycleLog","calling finish from getDataFromIntent");
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(INDEX_KEY,currentIndex);
		outState.putBooleanArray(GRANTED_KEY,granted);
	}

	public void setFragment()
	{
		PermissionFragment fragment;
		// A null bundle means every permission from currentIndex onward is already granted, so the
		// result is returned instead of showing a fragment.
		Bundle args = createArgumentsForPermission();
		if(args == null)
		{
			Log.e("PermissionLog","setFragment arguments is null setting result and finishing");
			Intent intent = new Intent();
			intent.putExtra(PERMISSION_REQUEST,requestedPermissions);
			intent.putExtra(PERMISSION_RESULT,granted);
			intent.putExtra(CRITICAL_PERMISSION_DENIED,criticalPermissionDenied);
			setResult(RESULT_OK,intent);
			finish();
		}
		else
		{
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragment = new PermissionFragment();
			fragment.setPermissionFragmentListener(this);
			fragment.setArguments(args);
			// replace swaps out the previous permission's fragment, so the container holds only
			// one at a time.
			fragmentTransaction.replace(R.id.fragmentContainer,fragment);
			fragmentTransaction.commit();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private Bundle createArgumentsForPermission()
	{
		Bundle bundle;
		Resources res = getResources();
		String
				permissionRequest = requestedPermissions[currentIndex],
				title = null,
				rationale = null;
		// Skips granted permissions and marks each one. Example: with three requested and the
		// first two granted, a walk starting at 0 marks granted[0] and granted[1], stops at index
		// 2 and builds arguments for it; if the third were also granted, currentIndex would reach
		// 3 and null would be returned.
		while (checkSelfPermission(permissionRequest) == PackageManager.PERMISSION_GRANTED)
		{
			granted[currentIndex] = true;
			currentIndex++;
			if (currentIndex == requestedPermissions.length)
				return null;
			permissionRequest = requestedPermissions[currentIndex];
		}
		// Only the audio permission gets a heading and rationale; any other permission is passed
		// with null texts.
		if (permissionRequest.equals(Manifest.permission.RECORD_AUDIO))
		{
			title = res.getString(R.string.record_audio_permission_heading);
			rationale = res.getString(R.string.record_audio_permission_rationale);
		}
		bundle = new Bundle();
		bundle.putString(PERMISSION_REQUEST,permissionRequest);
		bundle.putString(PERMISSION_DIALOG_TITLE,title);
		bundle.putString(PERMISSION_RATIONALE,rationale);
		return bundle;
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		Log.e("LifeCycleLog", "onActivityResult called");
		Log.e("PermissionLog","PermissionDialogActivity onActivityResult called");
		if(requestCode == AppConst.APP_SETTING_REQUEST_CODE)
		{
			// Any permission may have changed in settings, so the critical flag is refreshed
			// before the next step is chosen.
			checkCriticalPermissions();
			// currentIndex is below the length unless the last setFragment found nothing left to
			// ask; in that case the result is sent as it stands.
			if(currentIndex < requestedPermissions.length)
			{
				Log.e("PermissionLog","onActivityResult : going to set new fragment");
				// Restarting at 0 lets the walk mark every permission granted in settings and stop
				// at the first one still denied.
				currentIndex = 0;
				setFragment();
			}
			else
			{
				Log.e("PermissionLog","onActivityResult : setting result and finishing the dialog activity");
				Intent intent = new Intent();
				intent.putExtra(PERMISSION_REQUEST,requestedPermissions);
				intent.putExtra(PERMISSION_RESULT,granted);
				intent.putExtra(CRITICAL_PERMISSION_DENIED,criticalPermissionDenied);
				setResult(RESULT_OK,intent);
				finish();
			}
		}
		else
			Log.e("PermissionLog","onActivityResult : requestCode did not match");
		super.onActivityResult(requestCode,resultCode,data);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void checkCriticalPermissions()
	{
		criticalPermissionDenied = false;
		// The guard stops checking after the first denied permission, so the flag ends true if any
		// critical permission is missing and false if all are granted or the list is empty.
		for(int i=0;i<PermissionHelper.criticalPermissions.length;i++)
			if(!criticalPermissionDenied)
				criticalPermissionDenied = checkSelfPermission(PermissionHelper.criticalPermissions[i]) != PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onCancelRequest(String permission)
	{
		checkCriticalPermissions();
		// Cancelling leaves that permission's entry false and shows the next one, or sends the
		// result after the last. Example: with three permissions, cancelling at index 1 shows
		// index 2, and cancelling at index 2 finishes.
		if(currentIndex < requestedPermissions.length - 1)
		{
			Log.e("PermissionLog","onCancelRequest setting next fragment");
			currentIndex++;
			setFragment();
		}
		else
		{
			Log.e("PermissionLog","onCancelRequest setting result and finishing");
			Intent intent = new Intent();
			intent.putExtra(PERMISSION_REQUEST,requestedPermissions);
			intent.putExtra(PERMISSION_RESULT,granted);
			intent.putExtra(CRITICAL_PERMISSION_DENIED,criticalPermissionDenied);
			setResult(RESULT_OK,intent);
			finish();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.e("LifeCycleLog","onPause called");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.e("LifeCycleLog","onStop called");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.e("LifeCycleLog","onDestroy called");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.e("LifeCycleLog","onStart called");
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		Log.e("LifeCycleLog","onRestart called");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.e("LifeCycleLog","onResume called");
	}

	@Override
	public void onBackPressed()
	{
		Log.e("LifeCycleLog","onBackPressed called");
		// The result is set before super.onBackPressed finishes the activity, so the caller still
		// receives the current granted array and critical flag.
		checkCriticalPermissions();
		Intent intent = new Intent();
		intent.putExtra(PERMISSION_REQUEST,requestedPermissions);
		intent.putExtra(PERMISSION_RESULT,granted);
		intent.putExtra(CRITICAL_PERMISSION_DENIED,criticalPermissionDenied);
		setResult(RESULT_OK,intent);
		super.onBackPressed();
	}

	public void goToSettings()
	{
		// Opens this app's system details screen; the return is handled in onActivityResult under
		// APP_SETTING_REQUEST_CODE.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.parse("package:" + getPackageName());
		intent.setData(uri);
		startActivityForResult(intent,AppConst.APP_SETTING_REQUEST_CODE);
	}
}
