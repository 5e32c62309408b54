package com.garrelix.krish;

import android.view.View;

/**
 * The drag shadow of a dragged food: the food's own picture, held at its middle.
 */
public class MyDragShadowBuilder extends View.DragShadowBuilder
{
	public MyDragShadowBuilder(View view)
	{
		// Nothing is overridden: the platform's builder draws the view and puts the touch point at
		// its centre.
		super(view);
	}
}
