/*
 * A SimpleSwitch that cannot be slid; touch events other than moves still go to SimpleSwitch.
 */
package com.brarilia.applockplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brarilia.common.ui.SimpleSwitch;

public class NonSlideSwitch extends SimpleSwitch
{
	public NonSlideSwitch(Context context) {super(context, null);}

	public NonSlideSwitch(Context context, AttributeSet attrs)
	{super(context, attrs, 0);}

	public NonSlideSwitch(Context context, AttributeSet attrs, int defStyle)
	{super(context, attrs, defStyle);}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true consumes every move event without passing it to the superclass.
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{return true;}
		return super.onTouchEvent(event);
	}
}
