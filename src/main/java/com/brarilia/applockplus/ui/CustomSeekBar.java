/*
 * A SeekBar that remembers the last drawable passed to setThumb, so getSeekBarThumb can return it.
 */
package com.brarilia.applockplus.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {

	/**
	 * Holds null until setThumb has been called.
	 */
	Drawable thumb;

	public CustomSeekBar(Context context) {
		super(context);

	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		this.thumb = thumb;
	}

	public Drawable getSeekBarThumb()
	{
		return thumb;
	}

}
