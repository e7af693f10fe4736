/*
 * Shows a first-run tooltip bubble with a title, a description, a close button and an optional
 * action button, placed inside a parent RelativeLayout next to an on-screen item. The Builder sets
 * text and position on a new instance. Its setCoordinates call measures the text, computes margins
 * for the chosen Position, hides the arrow that does not apply and adds the tooltip to the parent,
 * so it must come after the text and position are set. show makes the view visible and plays a
 * scale-in. Closing or accepting runs a scale-out that ends in GONE and notifies ActionCallbacks.
 */
package com.brarilia.applockplus.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilia.applockplus.ActionCallbacks;
import com.brarilia.applockplus.R;

public class FtuTooltip extends LinearLayout implements View.OnClickListener
{
	private RelativeLayout parentLayout;
	private Position position = Position.BOTTOM_LEFT;
	private ActionCallbacks listener;
	private AnimatorSet showAnimator;
	private ObjectAnimator hideAnimator;

	public FtuTooltip(Context context)
	{
		super(context);
	}

	/**
	 * Only this constructor inflates the layout and builds the animators that show and
	 * setVisibility use.
	 */
	public FtuTooltip(Context context, RelativeLayout parentLayout)
	{
		this(context);
		this.parentLayout = parentLayout;
		initViews();
	}

	private void initViews()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
			(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ftu_tooltip, this, true);

		findViewById(R.id.btn_close).setOnClickListener(this);
		// Calls the superclass so the overridden setVisibility does not start the hide animation;
		// the view starts gone and scaled to zero.
		super.setVisibility(GONE);
		showAnimator = new AnimatorSet();
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0, 1);
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0, 1);
		setScaleX(0);
		setScaleY(0);
		showAnimator.playTogether(scaleY, scaleX);
		showAnimator.setDuration(250);
		// The whole view scales in on both axes after a 250 ms delay, overshooting slightly before
		// settling.
		showAnimator.setStartDelay(250);
		showAnimator.setInterpolator(new OvershootInterpolator());

		// Hiding scales only the inner root on Y and then sets the whole view GONE through the
		// superclass, skipping the override.
		hideAnimator = ObjectAnimator.ofFloat(findViewById(R.id.tooltip_root),
			"scaleY", 1, 0);
		hideAnimator.setDuration(250);
		hideAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator) {}

			@Override
			public void onAnimationEnd(Animator animator)
			{FtuTooltip.super.setVisibility(GONE);}

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}
		});
	}

	private void setTitle(int titleId)
	{((TextView) findViewById(R.id.tooltip_title)).setText(titleId);}

	private void setDescription(int description)
	{((TextView) findViewById(R.id.tooltip_text)).setText(description);}

	/**
	 * The custom action area appears only when this is called, and its button shares the click
	 * handler.
	 */
	private void setCustomAction(int text)
	{
		Button buttonCustom = (Button) findViewById(R.id.btn_custom_action);
		buttonCustom.setText(text);
		buttonCustom.setOnClickListener(this);
		findViewById(R.id.custom_action).setVisibility(VISIBLE);
	}

	private void setRelativePosition(Position position)
	{this.position = position;}

	public void setCoordinates(float x, float y,
	                                                   Point parentTop,
	                                                   float itemHeight)
	{
		// Margins are computed from the item's x and y, its height and the measured text box, with
		// parentTop.x used as the right limit.
		RelativeLayout.LayoutParams params =
			new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		if (params == null)
		{
			throw new RuntimeException("setCoordinates should be called " +
				"after" +
				" the view is attached");
		}

		int arrowSize = getResources().getDimensionPixelSize(R.dimen
			.margin_normal) +
			getResources().getDimensionPixelSize(R.dimen.tooltip_arrow_dim) / 2;

		int[] textSizes = getTextSizeInPx();
		int maxX = parentTop.x;

		int min = getResources().getDimensionPixelSize(R.dimen.ftu_min_margin);
		if (position == Position.ABOVE_RIGHT)
		{
			// x offset should be moved to left by needed width minus arrow
			// width, and we have to ensure that the new position is inside
			// the
			// screen.
			// maxX the max coord that are inside the screen
			int marginLeft = textSizes[0] < maxX ? Math.max(min,
				(int) (x + arrowSize - textSizes[0])) : min;
			// Puts the top above the item by four tooltip paddings, the text height and the item
			// height. The up arrow is hidden, so the down arrow remains.
			int marginTop = (int) (y - (
				getResources().getDimensionPixelSize(R.dimen.tooltip_padding) *
					2 * 2 + textSizes[1] + itemHeight));
			int rightMargin = (int) (maxX - x - arrowSize);
			int bottomMargin = (int) (y - itemHeight);

			params.setMargins(marginLeft, marginTop, rightMargin, bottomMargin);
			findViewById(R.id.arrow_up).setVisibility(View.GONE);
		} else if (position == Position.BOTTOM_LEFT)
		{
			// Example with arrowSize 20 and min 16: x 300, y 100 and item height 48 give left 280,
			// top 132, and right and bottom 16, so the bubble sits just under the item.
			int marginLeft = (int) (x - arrowSize);
			int marginTop = (int) (y + itemHeight - min);
			int marginRight = min;
			int marginBottom = min;
			params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
			findViewById(R.id.arrow_down).setVisibility(View.GONE);
		} else if (position == Position.BOTTOM_RIGHT)
		{
			// The up arrow moves to the right edge, and the right margin keeps it near x. Example:
			// maxX 1080, x 900, arrowSize 20 and min 16 give a right margin of 160, and a 600 px
			// text width gives a left margin of 480.
			View arrow = findViewById(R.id.arrow_up);
			LinearLayout.LayoutParams arrowLp =
				(LinearLayout.LayoutParams) arrow.getLayoutParams();
			arrowLp.gravity = Gravity.RIGHT;
			arrow.setLayoutParams(arrowLp);
			int marginLeft = (Math.max(maxX - textSizes[0], min));
			int top = (int) y + (int) itemHeight;
			int right = (Math.max(maxX - (int) x - arrowSize, min));
			int bottom = 0;
			params.setMargins(marginLeft, top, right, bottom);
			findViewById(R.id.arrow_down).setVisibility(View.GONE);
		}

		setLayoutParams(params);
		// Adds the view to the parent, so this must run only once per tooltip.
		if (parentLayout != null)
		{parentLayout.addView(this);}
	}

	/**
	 * Returns the text box as width then height: the wider of the two texts, and both heights plus
	 * two tooltip paddings.
	 */
	private int[] getTextSizeInPx()
	{
		TextView descriptionView = ((TextView) findViewById(R.id
			.tooltip_text));
		String textDescription = descriptionView.getText().toString();
		Rect boundsDescription = new Rect();
		Paint paintDescription = descriptionView.getPaint();
		// Each text is measured with its own view's paint, the description at the normal and the
		// title at the small text size.
		paintDescription.setTextSize(getResources().getDimensionPixelSize(R
			.dimen.text_size_normal));
		paintDescription.getTextBounds(textDescription, 0, textDescription
				.length(),
			boundsDescription);

		String textTitle = ((TextView) findViewById(R
			.id.tooltip_title)).getText().toString();
		Rect boundsTitle = new Rect();
		Paint paintTitle = ((TextView) findViewById(R.id.tooltip_title)).getPaint();
		paintTitle.setTextSize(getResources().getDimensionPixelSize(R.dimen
			.text_size_small));
		paintTitle.getTextBounds(textTitle, 0, textTitle.length(), boundsTitle);


		return new int[]{Math.max(boundsDescription.width(), boundsTitle
			.width()),
			boundsDescription.height() + boundsTitle.height() +
				getResources().getDimensionPixelSize(R.dimen.tooltip_padding) *
					2};
	}

	/**
	 * Close reports onCancel before hiding, while the custom action hides first and then reports
	 * onAccept.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btn_close:
				if (listener != null)
				{listener.onCancel();}
				this.setVisibility(GONE);
				break;
			case R.id.btn_custom_action:
				setVisibility(GONE);
				if (listener != null)
				{listener.onAccept();}
				break;
		}
	}

	/**
	 * VISIBLE only replays the scale-in without changing the real visibility, which show does.
	 * Every other value, including INVISIBLE, runs the hide animation and ends in GONE.
	 */
	@Override
	public void setVisibility(int visibility)
	{
		if (visibility == VISIBLE)
		{showAnimator.start();}
		else
		{hideAnimator.start();}
	}

	public void show()
	{
		// The hide animation leaves the inner root at scale 0.
		findViewById(R.id.tooltip_root).setScaleY(1);
		super.setVisibility(VISIBLE);
		showAnimator.start();
	}

	/**
	 * Each setter acts on the tooltip at once, so setCoordinates must follow setTitle,
	 * setDescription and setPosition.
	 */
	public static class Builder
	{
		private FtuTooltip tooltip;

		public Builder(Context context, RelativeLayout parentLayout)
		{tooltip = new FtuTooltip(context, parentLayout);}

		public Builder setListener(ActionCallbacks listener)
		{
			tooltip.listener = listener;
			return this;
		}

		public Builder setTitle(int titleId)
		{
			tooltip.setTitle(titleId);
			return this;
		}

		public Builder setDescription(int description)
		{
			tooltip.setDescription(description);
			return this;
		}

		public Builder setPosition(Position position)
		{
			tooltip.setRelativePosition(position);
			return this;
		}

		public Builder setCoordinates(float x, float y,
		                                                      Point parentTop,
		                                                      float viewHeight)
		{
			tooltip.setCoordinates(x, y, parentTop, viewHeight);
			return this;
		}

		public Builder setCustomAction(int text)
		{
			tooltip.setCustomAction(text);
			return this;
		}

		public FtuTooltip build()
		{return tooltip;}
	}

	/**
	 * Where the bubble sits relative to the item; setCoordinates handles each value differently.
	 */
	public enum Position
	{
		BOTTOM_LEFT,
		ABOVE_RIGHT,
		BOTTOM_RIGHT
	}
}
