/*
 * Builds a dialog from a custom layout holding a purchase button and a watch button, and forwards
 * each click to the listener set through setPremiumAnimDialogListener. A single click handler
 * serves both buttons and picks the listener method by view id. The handler does not dismiss the
 * dialog itself.
 */
package com.garrelix.krish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

/***
 * This dialog asks user to buy animations or watch videos for getting animations
 */

public class PremiumAnimationDialog extends DialogFragment
{

    public static final String
        TAG = "PremiumAnimDialogTag";

    private PremiumAnimDialogListener
            mListener;

    private View.OnClickListener
        buttonClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clicks are dropped while no listener is set, and any view id other than the two
                // buttons does nothing.
                switch (view.getId())
                {
                    case R.id.purchase:
                        if(mListener != null)
                            mListener.onPurchase();
                        break;
                    case R.id.watch_add:
                        if(mListener != null)
                            mListener.onWatchVideo();
                        break;
                }
            }
        };


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog receives the view through setView and
        // supplies its own container.
        View view = inflater.inflate(R.layout.premium_animation_dialog,null);
        Button
                purchase = (Button) view.findViewById(R.id.purchase),
                watchAdd = (Button)view.findViewById(R.id.watch_add);
        purchase.setOnClickListener(buttonClick);
        watchAdd.setOnClickListener(buttonClick);
        builder.setView(view);
        return builder.create();
    }

    public void setPremiumAnimDialogListener(PremiumAnimDialogListener listener)
    {
        mListener = listener;
    }

    public interface PremiumAnimDialogListener
    {
        void onPurchase();
        void onWatchVideo();
    }
}
