/*
 * Shows the heading and rationale for one permission, read from its arguments, above a settings
 * button and a cancel button. The settings button hands off to the host PermissionDialogActivity's
 * goToSettings. The cancel button reports the permission through the callback set by
 * setPermissionFragmentListener, which lets the activity move on to the next request.
 */
package com.garrelix.krish;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PermissionFragment extends Fragment implements View.OnClickListener
{
	private PermissionFragmentCallback
			mCallback;

	private PermissionDialogActivity
			activity;

	private String
			headingText,
			rationaleText,
			permission;

	private TextView
			heading,
			rationale;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Expects the bundle built by PermissionDialogActivity; the title and rationale are null
		// for any permission other than audio, which leaves the text views blank.
		Bundle bundle = getArguments();
		permission = bundle.getString(PermissionDialogActivity.PERMISSION_REQUEST);
		headingText = bundle.getString(PermissionDialogActivity.PERMISSION_DIALOG_TITLE);
		rationaleText = bundle.getString(PermissionDialogActivity.PERMISSION_RATIONALE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.permission_fragment,container,false);
		view.findViewById(R.id.settings).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		heading = (TextView)view.findViewById(R.id.permission_heading);
		rationale = (TextView)view.findViewById(R.id.permission_rationale);
		heading.setText(headingText);
		rationale.setText(rationaleText);
		return view;
	}

	public interface PermissionFragmentCallback
	{
		void onCancelRequest(String permission);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The cast requires PermissionDialogActivity as the host; this reference is used only by
		// the settings button.
		activity = (PermissionDialogActivity)getActivity();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.settings:
				activity.goToSettings();
				break;
			case R.id.cancel:
				// With no listener set, the cancel click is ignored and the activity stays on this
				// permission.
				if(mCallback != null)
					mCallback.onCancelRequest(permission);
				break;
		}
	}

	public void setPermissionFragmentListener(PermissionFragmentCallback callback)
	{
		mCallback = callback;
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		Log.e("PermissionLog","PermissionFragment onActivityResult called");
	}
}
