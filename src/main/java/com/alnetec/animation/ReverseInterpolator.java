/*
 * Mirrors animation progress, so input 0 gives 1 and input 1 gives 0, playing animations
 * backwards.
 */
package com.alnetec.animation;

import android.view.animation.Interpolator;

public class ReverseInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return Math.abs(input - 1f);
    }
}
