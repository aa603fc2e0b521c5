/*
 * Hosts a register page and a set page side by side and shows only one of them, switching between
 * them with a two-stage 3D flip of the whole container. Either child calls the shared
 * FlipListener. That call rotates the container from the given start angle to the end angle. When
 * the first rotation ends, a posted SwapViews changes which child is visible and starts a second
 * rotation that turns the new face into view. The email from setEmail goes to the register page at
 * once, but reaches the set page only on the first flip toward it. The HC_Action callbacks are
 * empty.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.Rotate3dAnimation;

public class LenovoIdPage extends Page implements HC_Action.AsyCallBackListener {
    private LenovoIdRegisterPage mRegisterPage;

    private LenovoIdSetPage mSetPage;

    private PageProccesFinish mPageProccesFinish;

    /**
     * Both child pages receive this same listener, so a flip requested by either child animates
     * the entire container and not just the child.
     */
    private FlipListener mFlipListener = new FlipListener() {

        @Override
        public void flip(int position, float from, float to) {
            applyRotation(position, from, to);
        }
    };

    private String mEmail;

    /**
     * True from construction until the first swap to the set page, so the stored email is copied
     * into the set page only once; later flips back to it keep whatever the user typed there.
     */
    private boolean first = false;

    public LenovoIdPage(Context context, PageProccesFinish pageProccesFinish) {
        super(context);
        mPageProccesFinish = pageProccesFinish;
        first = true;
        initView();
    }

    /**
     * Only the register page is resumed here; the set page gets onStop below but no onResume from
     * this container.
     */
    public void onResume() {
        mRegisterPage.onResume();
        super.onResume();
    }

    public void onStop() {
        mRegisterPage.onStop();
        mSetPage.onStop();
        super.onStop();
    }

    @Override
    protected void initView() {
        super.initView();
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Both children share the same finish callback, so a successful result from either page
        // reaches the same PageProccesFinish.
        mRegisterPage = new LenovoIdRegisterPage(getContext(), mPageProccesFinish, mFlipListener);
        mSetPage = new LenovoIdSetPage(getContext(), mPageProccesFinish, mFlipListener);

        addView(mRegisterPage);
        addView(mSetPage);

        // The set page starts hidden, so the register page is the first face shown.
        mSetPage.setVisibility(View.GONE);
        // Each child is one third of the screen width reported by the application, using integer
        // division; for example, a 1280 px screen gives 426 px.
        mRegisterPage.getLayoutParams().width = ((BeaconApplication)getContext()
                .getApplicationContext()).getScreenWidth() / 3;
        mSetPage.getLayoutParams().width = ((BeaconApplication)getContext().getApplicationContext())
                .getScreenWidth() / 3;

    }

    public void setEmail(String email) {
        mEmail = email;
        mRegisterPage.setEmail(email);
    }

    /**
     * First half of a flip: the rotation runs from start to end degrees, for example 0 to -90,
     * with depth 310. It accelerates over 500 ms so that the old face turns edge-on just as the
     * swap happens.
     */
    private void applyRotation(int position, float start, float end) {
        // Find the center of the container

        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;
        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation

        final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY,
                310.0f, true);
        rotation.setDuration(500);
        // Fill-after holds the end angle, so the old face stays turned away until SwapViews
        // replaces the animation.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // The position travels with the listener; it decides which child becomes visible when this
        // half ends.
        rotation.setAnimationListener(new DisplayNextView(position));

        startAnimation(rotation);
    }

    private final class DisplayNextView implements Animation.AnimationListener {
        private final int mPosition;

        private DisplayNextView(int position) {
            mPosition = position;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // The swap is posted to this view's message queue rather than run inside the animation
            // callback, so visibility changes and the next animation start after the callback
            // returns.
            LenovoIdPage.this.post(new SwapViews(mPosition));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    private final class SwapViews implements Runnable {
        private final int mPosition;
        public SwapViews(int position) {
            mPosition = position;
        }
        /**
         * Second half of the flip. For example, the set page sends position -1 with 0 to -90, so
         * the else branch shows the register page and rotates -270 to -360. A non-negative
         * position shows the set page with 270 to 360. Decelerating mirrors the accelerating first
         * half.
         */
        public void run() {
            final float centerX = getWidth() / 2.0f;
            final float centerY = getHeight() / 2.0f;
            Rotate3dAnimation rotation;
            // Any position of 0 or more selects the set page; only negative values select the
            // register page.
            if (mPosition > -1) {
            	if(LenovoIdPage.this.first){
            		mSetPage.setEmail(mEmail);
            		LenovoIdPage.this.first = false;
            	}
                mSetPage.setVisibility(View.VISIBLE);
                mRegisterPage.setVisibility(View.GONE);

                rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);
            } else {
                mRegisterPage.setVisibility(View.VISIBLE);
                mSetPage.setVisibility(View.GONE);

                rotation = new Rotate3dAnimation(-270, -360, centerX, centerY, 310.0f, false);
            }

            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            LenovoIdPage.this.startAnimation(rotation);
        }
    }

    @Override
    public void onPreExecute(int api) {

    }

    @Override
    public void onComplete(int api, int responseCode, String responseBody) {

    }

    @Override
    public void onCancelled(int api) {

    }

    /**
     * The sign of position picks the target face (negative selects the register page, otherwise
     * the set page), and from/to are the degrees for the first half of the rotation.
     */
    public interface FlipListener {

        public abstract void flip(int position, float from, float to);
    }
}
