/*
 * Draws a sliding on/off switch at the right end of a CompoundButton's text, using a track
 * drawable and a thumb drawable tinted by state. onMeasure sizes the switch from the drawables'
 * intrinsic sizes and onLayout fixes the track rectangle. draw turns thumbPosition into drawable
 * bounds before onDraw paints track then thumb. Touches move from idle to down on the thumb to
 * dragging, and the drag moves thumbPosition directly; on release a state is picked and setChecked
 * animates the thumb to 0 or 1. The shared tempRect holds valid data only right after the
 * getPadding call that filled it.
 */
package com.brarilia.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;

import com.brarilia.common.R;
import com.brarilia.common.preferences.DrawableTints;

public class SimpleSwitch extends CompoundButton {
    private Drawable thumbDrawable;
    private Drawable trackDrawable;
    private int switchPadding;
    private int switchMinWidth;
    /**
     * Thumb width without the thumb drawable's own padding, set in onMeasure.
     */
    private int thumbWidth;
    /**
     * Track width used for layout, drawing and the reserved right padding; never below
     * switchMinWidth.
     */
    private int switchWidth;
    private int switchHeight;

    /**
     * 0 puts the thumb at the left (unchecked) end and 1 at the right (checked) end; drags and
     * animations move it through the values between.
     */
    private float thumbPosition;

    private int touchMode;
    private int touchSlop;
    /**
     * Reference point of the gesture; during a drag downX advances with the thumb, so each move is
     * measured from the last applied position.
     */
    private float downX;
    private float downY;

    /**
     * Obtained once and fed every touch event; cleared when a gesture ends without a drag.
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    private int minFlingVelocity;

    private int colorOn;
    private int colorOff;
    private int colorOnDisabled;
    private int colorOffDisabled;

    /**
     * Track rectangle set in onLayout and read by draw and by the thumb hit test.
     */
    private int trackLeft;
    private int trackTop;
    private int trackRight;
    private int trackBottom;

    /**
     * Current thumb animation, or null before any start and after it is cancelled or jumped.
     */
    private Animation thumbAnimation;

    private final Rect tempRect = new Rect();

    public SimpleSwitch(Context context) {
        this(context, null);
    }

    public SimpleSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources resources = context.getResources();
        thumbDrawable = resources.getDrawable(R.drawable.switch_thumb_material);
        if (thumbDrawable != null) {
            thumbDrawable.setCallback(this);
        }
        trackDrawable = resources.getDrawable(R.drawable.switch_track_material);
        if (trackDrawable != null) {
            trackDrawable.setCallback(this);
        }
        switchMinWidth = (int) resources.getDimension(R.dimen.switch_min_width);
        switchPadding = (int) resources.getDimension(R.dimen.margin_small);

        colorOn = resources.getColor(R.color.switch_on);
        colorOff = resources.getColor(R.color.switch_off);
        colorOnDisabled = resources.getColor(R.color.switch_on_disabled);
        colorOffDisabled = resources.getColor(R.color.switch_off_disabled);

        final ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();

        refreshDrawableState();
        // Runs this class's setChecked so the drawables get their first tint and the thumb is
        // placed at 0 or 1; with no window yet, this takes the non-animated branch.
        setChecked(isChecked());
    }

    public void setSwitchPadding(int pixels) {
        switchPadding = pixels;
        requestLayout();
    }

    public int getSwitchPadding() {
        return switchPadding;
    }

    public void setSwitchMinWidth(int pixels) {
        switchMinWidth = pixels;
        requestLayout();
    }

    public int getSwitchMinWidth() {
        return switchMinWidth;
    }

    public void setTrackDrawable(Drawable track) {
        trackDrawable = track;
        if (trackDrawable != null) {
            trackDrawable.setCallback(this);
            // A replacement drawable starts with the view's current state and tint, and
            // requestLayout remeasures because its intrinsic size drives the switch size.
            trackDrawable.setState(getDrawableState());
        }
        refreshColors();
        requestLayout();
    }

    public Drawable getTrackDrawable() {
        return trackDrawable;
    }

    public void setThumbDrawable(Drawable thumb) {
        thumbDrawable = thumb;
        if (thumbDrawable != null) {
            thumbDrawable.setCallback(this);
            thumbDrawable.setState(getDrawableState());
        }
        refreshColors();
        requestLayout();
    }

    public Drawable getThumbDrawable() {
        return thumbDrawable;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int onWidth = 0;

        Rect padding = tempRect;
        int switchHeight = 0;

        if (thumbDrawable != null) {
            thumbDrawable.getPadding(padding);
            // Example: a 40 px thumb with 4 px padding each side gives thumbWidth 32; with 2 px
            // track padding each side the switch is max(switchMinWidth, 2 * 32 + 4) = 68 px wide.
            onWidth = thumbDrawable.getIntrinsicWidth() - padding.left - padding.right;
            switchHeight = thumbDrawable.getIntrinsicHeight();
        }

        thumbWidth = onWidth;

        if (trackDrawable != null) {
            trackDrawable.getPadding(padding);
            switchHeight = Math.max(switchHeight, trackDrawable.getIntrinsicHeight());
        } else {
            padding.setEmpty();
        }

        int paddingLeft = padding.left;
        int paddingRight = padding.right;

        int switchWidth = Math.max(switchMinWidth, 2 * onWidth + paddingLeft + paddingRight);

        this.switchWidth = switchWidth;
        this.switchHeight = switchHeight;

        // switchWidth must be set before this call, because the text measurement reads
        // getCompoundPaddingRight, which adds switchWidth.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measuredHeight = getMeasuredHeight();
        // The height is only ever raised here, and the measured width keeps its state flags.
        if (measuredHeight < switchHeight) {
            setMeasuredDimension(ViewCompat.getMeasuredWidthAndState(this), switchHeight);
        }
    }

    private boolean hitThumb(float x, float y) {
        boolean hit = false;
        if (thumbDrawable != null) {
            final int thumbOffset = getThumbOffset();
            thumbDrawable.getPadding(tempRect);
            // Example: trackLeft 200, offset 0, slop 8, thumbWidth 32 and 4 px thumb padding each
            // side give a box from x 192 to 240, exclusive, spanning the track height widened by
            // the slop above and below.
            final int thumbTop = trackTop - touchSlop;
            final int thumbLeft = trackLeft + thumbOffset - touchSlop;
            final int thumbRight = thumbLeft + thumbWidth + tempRect.left + tempRect.right + touchSlop;
            final int thumbBottom = trackBottom + touchSlop;

            hit = x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
        }

        return hit;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the tracker, the down included, so the fling velocity at release
        // covers the whole gesture.
        velocityTracker.addMovement(event);
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            final float x = event.getX();
            final float y = event.getY();
            // A down off the thumb starts no drag tracking; the event still reaches super, so a
            // tap can toggle through the normal click path.
            if (isEnabled() && hitThumb(x, y)) {
                touchMode = TOUCH_MODE_DOWN;
                downX = x;
                downY = y;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            switch (touchMode) {
            case TOUCH_MODE_DOWN:
                final float dx = event.getX();
                final float dy = event.getY();
                // Crossing the slop on either axis starts a drag. The parent is told not to
                // intercept, so a scrolling container does not take the gesture, and returning
                // true keeps the move from super.
                if (Math.abs(dx - downX) > touchSlop || Math.abs(dy - downY) > touchSlop) {
                    touchMode = TOUCH_MODE_DRAGGING;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    downX = dx;
                    downY = dy;
                    return true;
                }
                break;

            case TOUCH_MODE_DRAGGING:
                final float xx = event.getX();
                final int thumbScrollRange = getThumbScrollRange();
                final float thumbScrollOffset = xx - downX;
                float distance;
                // Pixels become a fraction of the scroll range: with a 32 px range, an 8 px move
                // adds 0.25. With no range, any move jumps a whole end, and a zero offset counts
                // as leftward.
                if (thumbScrollRange != 0) {
                    distance = thumbScrollOffset / thumbScrollRange;
                } else {
                    distance = thumbScrollOffset > 0 ? 1 : -1;
                }

                final float newPos = clamp(thumbPosition + distance, 0, 1);
                // downX advances only when the position changes, so after overshooting an end the
                // finger must come back past the overshoot before the thumb moves again.
                if (newPos != thumbPosition) {
                    downX = xx;
                    setThumbPosition(newPos);
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (touchMode == TOUCH_MODE_DRAGGING) {
                stopDrag(event);
                // stopDrag has already sent ACTION_CANCEL to super and cleared the pressed state,
                // so passing the up event on does not also fire a click that would toggle again.
                super.onTouchEvent(event);
                return true;
            }
            touchMode = TOUCH_MODE_IDLE;
            velocityTracker.clear();
            break;
        }

        return super.onTouchEvent(event);
    }

    private void cancelTouch(MotionEvent event) {
        // A copy turned into ACTION_CANCEL ends the base class's press handling without a click;
        // it is recycled because it came from the obtain pool.
        final MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void stopDrag(MotionEvent event) {
        boolean newState;

        touchMode = TOUCH_MODE_IDLE;
        // A cancel, or a view disabled mid-drag, restores the old state; only an up on an enabled
        // view commits.
        final boolean commitChange = event.getAction() == MotionEvent.ACTION_UP && isEnabled();
        final boolean oldState = isChecked();
        if (commitChange) {
            // Velocity is in pixels per second. A fast fling decides by direction alone, so 800
            // px/s rightward checks the switch even with the thumb at 0.2; a slow release checks
            // it only past the midpoint.
            velocityTracker.computeCurrentVelocity(1000);
            float xvel = velocityTracker.getXVelocity();
            if (Math.abs(xvel) > minFlingVelocity) {
                newState = xvel > 0;
            } else {
                newState = getTargetCheckedState();
            }
        } else {
            newState = oldState;
        }

        if (newState != oldState) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }
        // Always snap the thumb to the final state, even if it did not change
        setChecked(newState);
        cancelTouch(event);
    }

    private void animateTo(boolean isChecked) {
        final float start = thumbPosition;
        // The animation starts from wherever the thumb is: from 0.3 toward checked, delta is 0.7,
        // so halfway through the position is 0.65.
        final float delta = (isChecked ? 1f : 0f) - start;
        thumbAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                setThumbPosition(start + delta * interpolatedTime);
            }
        };
        // The animation runs on this view, so applyTransformation is driven by its drawing passes
        // for 250 ms.
        thumbAnimation.setDuration(250L);
        SimpleSwitch.this.startAnimation(thumbAnimation);
    }

    private void cancelAnimation() {
        if (thumbAnimation != null) {
            SimpleSwitch.this.clearAnimation();
            thumbAnimation = null;
        }
    }

    private boolean getTargetCheckedState() {
        return thumbPosition > 0.5f;
    }

    private void setThumbPosition(float position) {
        thumbPosition = position;
        invalidate();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    private void refreshColors() {
        int color;
        // One of four colors is picked from checked and enabled. The thumb gets it as is, and the
        // track gets the result of DrawableTints.withAlpha with 0.5f.
        if (isChecked()) {
            color = isEnabled() ? colorOn : colorOnDisabled;
        } else {
            color = isEnabled() ? colorOff : colorOffDisabled;
        }

        DrawableTints.setTint(thumbDrawable, color);
        DrawableTints.setTint(trackDrawable, DrawableTints.withAlpha(color, 0.5f));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshColors();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // The state is read back after super, so the animation target matches the state actually
        // stored.
        final boolean newChecked = isChecked();
        refreshColors();

        // The thumb animates only when the view is attached to a window and laid out; otherwise
        // any animation is cancelled and the thumb jumps to the end, as during construction or
        // before the first layout.
        if (getWindowToken() != null && hasDimensions()) {
            animateTo(newChecked);
        } else {
            cancelAnimation();
            setThumbPosition(newChecked ? 1 : 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int opticalInsetLeft = 0;
        int opticalInsetRight = 0;
        if (thumbDrawable != null) {
            final Rect trackPadding = tempRect;
            if (trackDrawable != null) {
                trackDrawable.getPadding(trackPadding);
            } else {
                trackPadding.setEmpty();
            }
            opticalInsetLeft = 0;
            opticalInsetRight = 0;
        }

        final int switchRight;
        final int switchLeft;

        // The switch is pinned to the right edge inside the right padding, in the room
        // getCompoundPaddingRight reserves there.
        switchRight = getWidth() - getPaddingRight() - opticalInsetRight;
        switchLeft = switchRight - switchWidth + opticalInsetLeft;

        final int switchTop;
        final int switchBottom;
        // Vertical placement follows gravity and defaults to top. Centered with padding 4 top and
        // bottom, height 48 and switchHeight 20, top is (4 + 48 - 4) / 2 - 10 = 14 and bottom is
        // 34.
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
        default:
        case Gravity.TOP:
            switchTop = getPaddingTop();
            switchBottom = switchTop + switchHeight;
            break;

        case Gravity.CENTER_VERTICAL:
            switchTop = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2 - switchHeight / 2;
            switchBottom = switchTop + switchHeight;
            break;

        case Gravity.BOTTOM:
            switchBottom = getHeight() - getPaddingBottom();
            switchTop = switchBottom - switchHeight;
            break;
        }

        trackLeft = switchLeft;
        trackTop = switchTop;
        trackBottom = switchBottom;
        trackRight = switchRight;
    }

    @Override
    public void draw(Canvas c) {
        final Rect padding = tempRect;
        final int switchLeft = trackLeft;
        final int switchTop = trackTop;
        final int switchRight = trackRight;
        final int switchBottom = trackBottom;

        // The thumb's left edge comes from thumbPosition and shifts right by the track padding,
        // and the thumb padding lies outside thumbWidth. With trackLeft 200, offset 10, track
        // padding 2 and thumb padding 4, thumbInitialLeft is 212 and the thumb bounds run from 208
        // to 248.
        int thumbInitialLeft = switchLeft + getThumbOffset();

        if (trackDrawable != null) {
            trackDrawable.getPadding(padding);

            thumbInitialLeft += padding.left;
            trackDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
        }

        if (thumbDrawable != null) {
            thumbDrawable.getPadding(padding);
            final int thumbLeft = thumbInitialLeft - padding.left;
            final int thumbRight = thumbInitialLeft + thumbWidth + padding.right;
            thumbDrawable.setBounds(thumbLeft, switchTop, thumbRight, switchBottom);

            final Drawable background = getBackground();
            if (background != null) {
                DrawableCompat.setHotspotBounds(background, thumbLeft, switchTop, thumbRight, switchBottom);
            }
        }

        // Bounds are set first because super.draw calls onDraw, which paints the drawables with
        // these bounds.
        super.draw(c);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Rect padding = tempRect;
        final Drawable trackDrawable = this.trackDrawable;
        if (trackDrawable != null) {
            trackDrawable.getPadding(padding);
        } else {
            padding.setEmpty();
        }

        final Drawable thumbDrawable = this.thumbDrawable;
        // The track is painted first so the thumb lies over it, and both come after the text that
        // super.onDraw drew.
        if (trackDrawable != null) {
            trackDrawable.draw(canvas);
        }

        final int saveCount = canvas.save();

        if (thumbDrawable != null) {
            thumbDrawable.draw(canvas);
        }
        canvas.restoreToCount(saveCount);
    }

    /**
     * The switch sits at the right, so the text keeps the plain left padding.
     */
    @Override
    public int getCompoundPaddingLeft() {
        return super.getCompoundPaddingLeft();
    }

    @Override
    public int getCompoundPaddingRight() {
        // Example: a base right padding of 8 plus a 68 px switch gives 76, and 84 once there is
        // text to keep apart from the switch.
        int padding = super.getCompoundPaddingRight() + switchWidth;
        if (!TextUtils.isEmpty(getText())) {
            padding += switchPadding;
        }
        return padding;
    }

    private int getThumbOffset() {
        // Adding 0.5 before truncating rounds to the nearest pixel: position 0.3 on a 32 px range
        // gives 9.6 + 0.5, so 10.
        return (int) (thumbPosition * getThumbScrollRange() + 0.5f);
    }

    private int getThumbScrollRange() {
        int range = 0;
        if (trackDrawable != null) {
            final Rect padding = tempRect;
            trackDrawable.getPadding(padding);
            // This is the distance the thumb can travel: 68 - 32 - 2 - 2 = 32 px in the
            // measurement example, and 0 without a track.
            range = switchWidth - thumbWidth - padding.left - padding.right;
        }
        return range;
    }

    private boolean hasDimensions() {
        return getWidth() > 0 && getHeight() > 0;
    }

    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so the checked attribute always has room to be merged.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Both drawables get the view's current state, so their state lists follow pressed,
        // checked and enabled.
        int[] myDrawableState = getDrawableState();
        if (thumbDrawable != null) {
            thumbDrawable.setState(myDrawableState);
        }

        if (trackDrawable != null) {
            trackDrawable.setState(myDrawableState);
        }

        invalidate();
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        // View.drawableHotspotChanged only exists from Lollipop on, so older devices skip super,
        // while the two drawables still get the hotspot through DrawableCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.drawableHotspotChanged(x, y);
        }

        if (thumbDrawable != null) {
            DrawableCompat.setHotspot(thumbDrawable, x, y);
        }

        if (trackDrawable != null) {
            DrawableCompat.setHotspot(trackDrawable, x, y);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Both drawables have this view as their callback, so accepting them here lets their
        // invalidations redraw the switch.
        return super.verifyDrawable(who) || who == thumbDrawable || who == trackDrawable;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            super.jumpDrawablesToCurrentState();
            if (thumbDrawable != null) {
                thumbDrawable.jumpToCurrentState();
            }

            if (trackDrawable != null) {
                trackDrawable.jumpToCurrentState();
            }

            // Also stops a running thumb animation, drops its reference and puts the thumb at
            // the end the animation was heading for.
            if (thumbAnimation != null && !thumbAnimation.hasEnded()) {
                clearAnimation();
                thumbAnimation = null;
                setThumbPosition(isChecked() ? 1 : 0);
            }
        }
    }

    private static float clamp(float x, float min, float max) {
        // Example: clamp(1.2, 0, 1) gives 1, and clamp(-0.1, 0, 1) gives 0.
        return x < min ? min : (x > max ? max : x);
    }
}
