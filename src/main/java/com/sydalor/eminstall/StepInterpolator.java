/*
 * Jumps from 0 to 1 at the midpoint: 0.49 gives 0 and 0.5 gives 1.
 */
package com.sydalor.eminstall;

import android.view.animation.Interpolator;

public class StepInterpolator implements Interpolator {
  @Override
  public float getInterpolation(float t) {
    return t < 0.5 ? 0 : 1;
  }
}
