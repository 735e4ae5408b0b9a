/*
 * Each constant overrides start to drive the target's ViewPropertyAnimator, so a new effect is
 * just another constant with its own start. A new animation on the same property replaces one that
 * is still running.
 */
package com.evvovia.coolme.widget.dialog;

import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Entrance animations NiftyDialogBuilder plays on the dialog's content when it is shown.
 */
public enum Effectstype {

    /** Slides in from the right edge of the screen while fading in. */
    Slideright {
        @Override
        void start(View target, int duration) {
            // Starts one screen width to the right, so content that begins at or right of the
            // screen's left edge starts off screen.
            target.setTranslationX(target.getResources().getDisplayMetrics().widthPixels);
            target.setAlpha(0f);
            target.animate()
                    .translationX(0f)
                    .alpha(1f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(duration)
                    .start();
        }
    },

    /** Shakes sideways a few times and comes to rest where it started. */
    Shake {
        @Override
        void start(View target, int duration) {
            // Example: 12 dp on a screen of density 2.0 swings 24 px each way.
            float amplitude = SHAKE_AMPLITUDE_DP * target.getResources().getDisplayMetrics().density;
            // The cycle interpolator swings out and back SHAKE_CYCLES times and ends at 0.
            target.animate()
                    .translationX(amplitude)
                    .setInterpolator(new CycleInterpolator(SHAKE_CYCLES))
                    .setDuration(duration)
                    .start();
        }
    };

    private static final float SHAKE_AMPLITUDE_DP = 12f;
    private static final float SHAKE_CYCLES = 4f;

    /**
     * Plays the effect on target, which starts untranslated and opaque.
     */
    abstract void start(View target, int duration);
}
