package com.garrelix.krish;

import android.os.Bundle;

/**
 * The daily rating prompt: a DailyRoutineDialog with the rating message, whose OK leads to the
 * store and whose Later closes it.
 */
public class RateAppDialog extends DailyRoutineDialog
{
	public interface RateAppDialogListener extends RoutineDialogListener {
	}

	public RateAppDialog()
	{
		Bundle args = new Bundle();
		// The message id travels in the arguments, so a fragment the system recreates keeps it.
		args.putInt(DIALOG_MSG_ID_KEY, R.string.rate_app);
		setArguments(args);
	}

	public void setRateAppDialogListener(RateAppDialogListener listener)
	{
		setRoutineDialogListener(listener);
	}
}
