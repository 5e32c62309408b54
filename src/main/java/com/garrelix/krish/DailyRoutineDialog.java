package com.garrelix.krish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A DialogFragment showing a message with an OK and a Later button.
 * 
 * **/

public class DailyRoutineDialog extends DialogFragment
{
	/**
	 * Argument key for the string resource id of the message. A missing key gives 0, which is
	 * passed to setMessage.
	 */
	public static final String 
			DIALOG_MSG_ID_KEY = "MsgIdKey";
	/**
	 * An interface to notify the listener of button clicks 
	 */

	public interface RoutineDialogListener {
        /**
         * Both callbacks are skipped when no listener is set. The listener is not kept across
         * fragment re-creation.
         */
        public void onDialogPositiveClick(DialogInterface dialog);
        public void onDialogNegativeClick(DialogInterface dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        int msgId = getArguments().getInt(DIALOG_MSG_ID_KEY, 0);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msgId)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
               {
                   @Override
				public void onClick(DialogInterface dialog, int id)
                   {
                	   if(mListener != null)
                		   mListener.onDialogPositiveClick(dialog);
                   }
               })
               .setNegativeButton(R.string.later, new DialogInterface.OnClickListener()
               {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if(mListener != null)
             		   mListener.onDialogNegativeClick(dialog);
				}
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /* Receives the button click callbacks; set through setRoutineDialogListener.
     * Each method passes the clicked dialog. */
    
    private RoutineDialogListener mListener;
	
	public void setRoutineDialogListener(RoutineDialogListener listener)
	{
		mListener = listener;
	}

}
