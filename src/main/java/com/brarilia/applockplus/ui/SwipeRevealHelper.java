/*
 * Makes a foreground view draggable sideways so it uncovers an action view behind it, and fires a
 * callback when a drag is released far enough. attachSwipeListeners routes every touch on the
 * target to handleTouch. handleTouch measures the drag from the down position, moves the view
 * through applyTranslation and shows the matching action view. On release, animateSwipe either
 * sends the view off screen and calls the listener or returns it to rest. Honeycomb and later use
 * view translation and property animators, while older releases shift layout margins and use
 * TranslateAnimation. Hint animations are queued with queueHintAnimation and run together, once,
 * by startHintAnimations.
 */
package com.brarilia.applockplus.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a view be swiped left or right to reveal an action view behind it.
 */
@SuppressLint("NewApi")
public class SwipeRevealHelper {

    /**
     * Receives only committed swipes, from the end of the exit animation; a drag released short of
     * the threshold never reaches it.
     */
    public interface SwipeActionListener {

        /**
         * called after a swipe to the left or to the right happens (after the view moves off screen)
         * @param leftSwipe true if the view was swiped to the left
         * @param view the view which was swiped
         */
        void onSwipeAction(boolean leftSwipe, View view);
    }

    /**
     * Fraction of the target's width that a release must exceed to commit; with a 400 px wide view
     * the default needs more than 240 px of travel.
     */
    private static float DEFAULT_SWIPE_RATIO = 0.6f;
    /**
     * Lets an action view show as pressed slightly before the commit point: for a 400 px view at
     * ratio 0.6 it turns pressed once the drag passes 230 px, while the commit needs more than 240
     * px.
     */
    private static int BUTTON_OFFSET_PX = 10;


    /**
     * Translation of a view at rest, used both to revert a short drag and to reset after the exit
     * animation.
     */
    private static int REST_X = 0;
    private static int SWIPE_DURATION_MS = 200;

    /**
     * Length of each half of the hint, out and back, so one hint lasts 960 ms; a quarter of it,
     * 120 ms, is the stagger step between queued hints.
     */
    private static int HINT_DURATION_MS = 480;
    /**
     * Fraction of the measured width that the hint slides left; a 300 px view moves 180 px.
     */
    private static float HINT_SHIFT_RATIO = 0.6f;

    /**
     * Set once a move beyond the touch slop has actually translated the view; the up or cancel
     * handling does nothing without it, so taps and drags toward a disabled side leave the view
     * alone.
     */
    private boolean isDragging = false;
    /**
     * Decided on release and read by animateSwipe; every new down event resets it.
     */
    private boolean isSwipeCommitted = false;

    private float swipeRatio;

    /**
     * Raw screen X of the down event; raw coordinates are used so that moving the view itself does
     * not shift the measured distance.
     */
    private float downRawX = 0f;
    /**
     * Drags no longer than this scaled slop are ignored, so taps still reach the view.
     */
    private int touchSlop;

    private boolean leftEnabled = false;
    private boolean rightEnabled = false;

    /**
     * Created in the constructor, so it is bound to the constructing thread's Looper, which
     * therefore must exist; it runs the end-of-swipe step on the pre-Honeycomb path.
     */
    private Handler handler;
    private SwipeActionListener listener;
    private final Context context;

    /**
     * Hints queued by queueHintAnimation and waiting for startHintAnimations, which empties the
     * list.
     */
    private List<Animator> hintAnimators;
    /**
     * Becomes true once queued hints have been started; from then on queueHintAnimation adds
     * nothing.
     */
    private boolean hintStarted;

    public SwipeRevealHelper(Context context, boolean leftEnabled, boolean rightEnabled,
                             SwipeActionListener listener) {
        this.context = context;
        this.leftEnabled = leftEnabled;
        this.rightEnabled = rightEnabled;
        this.listener = listener;

        handler = new Handler();

        touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
        swipeRatio = DEFAULT_SWIPE_RATIO;

        hintAnimators = new ArrayList<Animator>();
        hintStarted = false;
    }

    /**
     * Call before the view receives touches. target is the view that moves; leftView is revealed
     * by a drag to the left and rightView by a drag to the right, and either may be null to leave
     * that side without an action view.
     */
    public void attachSwipeListeners(final View target, final View leftView, final View rightView) {
        // Registering a click listener makes the view clickable, so the view's own touch handling
        // consumes ACTION_DOWN, for which handleTouch returns false, and the later move and up
        // events keep arriving at the touch listener.
        target.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                }
                                 );
        target.setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return handleTouch(v, leftView, rightView, event);
                    }
                }
                                 );

        // Both action views start gone and appear only while a drag toward their side is under
        // way.
        if (leftView != null) {
            setViewVisible(leftView, false);
        }
        if (rightView != null) {
            setViewVisible(rightView, false);
        }
    }

    /**
     * Changes the fraction used both for the pressed state during a drag and for the commit test
     * on release.
     */
    public void setSwipeRatio(float swipeRatio) {
        this.swipeRatio = swipeRatio;
    }

    /**
     * Returns true only for an up or cancel that ends a drag, consuming it so no click follows a
     * swipe; every other event returns false and stays with the view's normal handling.
     */
    private boolean handleTouch(final View target, final View leftView, final View rightView,
                                MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                isDragging = false;
                isSwipeCommitted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (leftEnabled || rightEnabled) {
                    // Distance from the down point; a negative value means the finger moved left.
                    float dx = event.getRawX() - downRawX;
                    if (Math.abs(dx) > touchSlop) {
                        // Past the slop the parent is asked not to intercept, so a scrolling
                        // container does not take the gesture over mid-drag.
                        target.getParent().requestDisallowInterceptTouchEvent(true);
                        if (dx < 0 && leftEnabled && leftView != null) {
                            // Swipe to the left show left view
                            setViewVisible(leftView, true);
                            // setViewVisible ignores null, so rightView may be absent here.
                            setViewVisible(rightView, false);

                            // The threshold is -swipeRatio times the width plus the offset; for
                            // width 400 and ratio 0.6 that is -230, so a dx of -235 marks the left
                            // view pressed.
                            if (dx < -swipeRatio * target.getWidth() + BUTTON_OFFSET_PX) {
                                leftView.setPressed(true);
                            } else {
                                leftView.setPressed(false);
                            }

                            applyTranslation(dx, target);
                            isDragging = true;
                        } else if (dx > 0 && rightEnabled &&
                                rightView != null) { // Swipe to the right
                            setViewVisible(leftView, false);
                            setViewVisible(rightView, true);
                            // Mirror of the left case: for width 400 the right view turns pressed
                            // once dx exceeds 230.
                            if (dx > swipeRatio * target.getWidth() - BUTTON_OFFSET_PX) {
                                rightView.setPressed(true);
                            } else {
                                rightView.setPressed(false);
                            }

                            applyTranslation(dx, target);
                            isDragging = true;
                        }

                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    // The distance is taken again from the final event, so the release point, not
                    // the last move, decides the outcome.
                    float dx = event.getRawX() - downRawX;
                    final float absDx = Math.abs(dx);
                    final boolean leftSwipe = dx < 0;
                    // The view to hide is the one the drag revealed, which a drag back past the
                    // start toward a disabled side leaves showing.
                    final View other = leftView != null && leftView.getVisibility() == View.VISIBLE
                            ? leftView : rightView;
                    // The exit target is one full width off screen on the side of the swipe: -400
                    // or 400 for a 400 px view.
                    float translationX = leftSwipe ? -target.getWidth() : target.getWidth();
                    // Only a side that is enabled can take a full swipe.
                    if (absDx > swipeRatio * target.getWidth()
                            && (leftSwipe ? leftEnabled : rightEnabled)) { // Full swipe action!
                        isSwipeCommitted = true;
                    } else {
                        // Didn't swipe far enough, revert view
                        translationX = REST_X;
                    }
                    // With width 400 and ratio 0.6, a release at dx -250 commits and animates to
                    // -400; a release at -200, or at -250 with the left side disabled, animates
                    // back to 0.
                    animateSwipe(target, translationX, leftSwipe, other);
                    return true;
                }
                break;
            default:
                break;
        }


        return false;
    }

    /**
     * Runs the release animation toward translationX, then hides other and puts the view back at
     * rest; the listener is called only when the swipe was committed.
     */
    private void animateSwipe(final View target, float translationX, final boolean leftSwipe,
                              final View other) {
        // Kept for the end of this animation, since a new touch resets isSwipeCommitted.
        final boolean committed = isSwipeCommitted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // target.animate() returns the view's own animator, so setListener here replaces any
            // listener an earlier swipe left on it.
            ViewPropertyAnimator animator = target.animate();
            animator.setListener(
                    new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Do nothing
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            // Do nothing
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Dispatch and disable buttons
                            if (committed) {
                                // The listener is called before the reset below, so it sees the
                                // view still at its end position.
                                dispatchSwipeAction(leftSwipe, target);
                            }
                            target.setPressed(false);
                            target.invalidate();
                            setViewVisible(other, false);
                            // The view returns to rest after every completed animation, whether
                            // committed or not.
                            applyTranslation(REST_X, target);
                        }

                        // A cancelled animation only snaps the view back; it neither calls the
                        // listener nor hides other.
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // Reset animation
                            applyTranslation(REST_X, target);
                        }
                    }
                                 );
            // ViewPropertyAnimator starts on its own once a property is set, so no explicit start
            // call is needed.
            animator.setDuration(SWIPE_DURATION_MS).translationX(translationX);
        } else {
            // TranslateAnimation offsets are relative to the laid-out position, which already
            // includes the drag margin set by applyTranslation, so the end offset takes it off.
            float fromX = 0f, toX = translationX
                    - ((RelativeLayout.LayoutParams) target.getLayoutParams()).leftMargin;

            // The target's layout params must be RelativeLayout.LayoutParams here or the cast
            // throws. Example: after a left drag leftMargin is -250, so a commit to -400 gives toX
            // -150 and a revert to 0 gives toX 250.
            TranslateAnimation an = new TranslateAnimation(fromX, toX, 0, 0);
            an.setDuration(SWIPE_DURATION_MS);

            // TranslateAnimation only moves the drawing, so the real end state is applied by this
            // runnable, posted for the animation's duration.
            handler.postDelayed(
                    new Runnable() {

                        @Override
                        public void run() {
                            target.clearAnimation();
                            if (committed) {
                                // Set to the final state
                                TranslateAnimation ann = new TranslateAnimation(0, 0, 0, 0);
                                ann.setDuration(1);
                                target.startAnimation(ann);

                                dispatchSwipeAction(leftSwipe, target);
                            }
                            setViewVisible(other, false);
                            applyTranslation(REST_X, target);
                        }
                    }, an.getDuration()
                               );

            target.startAnimation(an);
        }

    }

    /**
     * Apply a translation to the target view
     *
     * @param translationX horizontal translation applied
     */
    @SuppressLint("NewApi")
    private void applyTranslation(float translationX, View target) {
        // Below Honeycomb the shift is made with margins: leftMargin moves the view and the
        // opposite rightMargin keeps its width, so a drag of -120 sets margins of -120 and 120 in
        // new RelativeLayout params.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                    target.getMeasuredHeight());
            params.leftMargin = (int) translationX;
            params.rightMargin = -(int) translationX;
            target.setLayoutParams(params);
        } else {
            // Later releases move only the drawn position and leave layout untouched.
            target.setTranslationX(translationX);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE and accepts null, which handleTouch and animateSwipe rely on
     * when a side has no action view.
     */
    private void setViewVisible(View v, boolean visible) {
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * listener is called directly, so it must be non-null.
     */
    private void dispatchSwipeAction(boolean leftSwipe, View view) {
        listener.onSwipeAction(leftSwipe, view);
    }

    /**
     * Call before startHintAnimations; after hints have started, or on releases below Honeycomb,
     * nothing is queued. offset sets the stagger: the hint starts 120 ms times offset after the
     * start call, so offset 2 waits 240 ms.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void queueHintAnimation(final View target, final View button,
                                   final int offset) {

        if (!hintStarted) {
            // measure(0, 0) passes unspecified specs, giving a measured width even before layout.
            target.measure(0, 0);

            float shiftLength = target.getMeasuredWidth() * HINT_SHIFT_RATIO;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                AnimatorSet hintSet = new AnimatorSet();
                hintSet.addListener(
                        new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Show hint buttons
                                setViewVisible(button, true);
                                // button must be non-null: setViewVisible accepts null but
                                // setPressed here does not.
                                button.setPressed(true);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                                // Do nothing
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Hide hint buttons
                                setViewVisible(button, false);
                                button.setPressed(false);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // Do nothing
                            }
                        }
                                   );

                // Both halves read getX() at queue time, so the view slides back to the x it had
                // when the hint was queued.
                ObjectAnimator shiftOut =
                        ObjectAnimator.ofFloat(target, "x", target.getX(),
                                               target.getX() - shiftLength);
                shiftOut.setInterpolator(new AccelerateDecelerateInterpolator());
                shiftOut.setDuration(HINT_DURATION_MS);
                ObjectAnimator shiftBack =
                        ObjectAnimator.ofFloat(target, "x", target.getX() - shiftLength,
                                               target.getX());
                shiftBack.setInterpolator(new AccelerateDecelerateInterpolator());
                shiftBack.setDuration(HINT_DURATION_MS);
                // The two halves run back to back, 480 ms out and 480 ms back.
                hintSet.playSequentially(shiftOut, shiftBack);

                hintSet.setStartDelay((HINT_DURATION_MS / 4) * offset);
                hintAnimators.add(hintSet);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startHintAnimations() {
        // With nothing queued it does nothing and leaves hintStarted false, so hints can still be
        // queued later.
        if (hintAnimators.size() > 0) {
            for (Animator anim : hintAnimators) {
                anim.start();
            }
            hintAnimators.clear();
            hintStarted = true;
        }
    }

}
