/*
 * Maps progress t to (cos((t+1)π))/2 + 0.5, so 0→0, 0.5→0.5, 1→1, slow at both ends.
 */
package anim;

import android.view.animation.Interpolator;

/**
 * Ease in and out: starts and ends slowly, fastest in the middle.
 */
public class EaseInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0) + 0.5f;
    }
}
