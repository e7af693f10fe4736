/*
 * Covers the view with a translucent blue layer and cuts a transparent circle out of it, growing
 * the circle from zero to maxRadius over 300 ms. Call positionOver or setCircle first to set the
 * centre and final radius, then startAnimation. Each update redraws through onDraw, and the
 * listener gets the centre and radius when the circle reaches full size.
 */
package com.brarilia.applockplus.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.brarilia.applockplus.R;

public class FtuOverlay extends View implements ValueAnimator.AnimatorUpdateListener
{
	private Paint fillPaint;
	private Paint clearPaint;
	private Canvas bitmapCanvas;
	private Bitmap bitmap;

	private AnimationEndListener listener;

	private float centerX;
	private float centerY;
	private float radius;

	// radius the reveal animation grows to
	private float maxRadius;

	public FtuOverlay(Context context)
	{
		super(context);
	}

	public FtuOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FtuOverlay(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Centres on the view in window coordinates, shifted up by the offset. Example: a 100×40 view
	 * at (20, 200) with offset 50 gives centre (70, 170) and maxRadius 115. A null view hides the
	 * overlay instead.
	 */
	public void positionOver(View view, float additionalYOffset)
	{
		if (view != null)
		{
			float height = view.getHeight();
			float width = view.getWidth();

			int[] location = new int[2];
			view.getLocationInWindow(location);

			centerX = location[0] + width / 2;
			centerY = location[1] + height / 2 - additionalYOffset;
			maxRadius = Math.max(height, width) + 15;
		} else
		{setVisibility(GONE);}
	}

	/**
	 * Starts the circle closed; the radius argument is the size it grows to.
	 */
	public void setCircle(int x, int y, int radius)
	{
		centerX = x;
		centerY = y;
		this.radius = 0f;
		this.maxRadius = radius;
	}

	/**
	 * CLEAR mode makes the circle drawn with clearPaint erase bitmap pixels to transparent,
	 * leaving a hole in the tint.
	 */
	private void initBitmap(Canvas canvas)
	{
		bitmap = Bitmap
			.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config
				.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		fillPaint = new Paint();
		fillPaint.setColor(UiUtils.resolveColor(getContext(), R.color
			.default_blue_transparent));
		clearPaint = new Paint();
		clearPaint.setColor(UiUtils.resolveColor(getContext(), android.R
			.color.transparent));
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Built on first draw because only the canvas gives the size; startAnimation drops it so
		// it is rebuilt.
		if (bitmap == null)
		{initBitmap(canvas);}

		// Refilling each frame restores the full tint before the hole is cut at the current
		// radius.
		bitmapCanvas.drawRect(0f, 0f, bitmapCanvas.getWidth(),
			bitmapCanvas.getHeight(), fillPaint);
		bitmapCanvas.drawCircle(centerX, centerY, radius, clearPaint);
		canvas.drawBitmap(bitmap, 0f, 0f, fillPaint);
	}

	public void startAnimation(AnimationEndListener listener)
	{
		bitmap = null;
		invalidate();
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, maxRadius);
		valueAnimator.setStartDelay(0);
		valueAnimator.setDuration(300);
		valueAnimator.addUpdateListener(this);
		valueAnimator.start();
		this.listener = listener;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		radius = (Float) animation.getAnimatedValue();
		invalidate();
		// The last frame evaluates to exactly maxRadius, so the listener fires once when the
		// animation finishes.
		if (radius == maxRadius && listener != null)
		{listener.onAnimationEnd(centerX, centerY, maxRadius);}
	}

	public interface AnimationEndListener
	{void onAnimationEnd(float centerX, float centerY, float radius);}
}
