/*
 * Builds horizontal slide animations for views moving in or out of their parent, each lasting the
 * platform's short animation time and speeding up as it runs. Each of the four named slides calls
 * createSlide with its start and end offsets.
 */
package com.welviro.oetouch.ui.animation;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SlideAnimationFactory {
  private final int duration;

  public SlideAnimationFactory(Context context) {
    duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
  }

  protected Animation slideOutLeft() {
    return createSlide(0f, -1f);
  }

  protected Animation slideOutRight() {
    return createSlide(0f, 1f);
  }

  protected Animation slideInFromLeft() {
    return createSlide(-1f, 0f);
  }

  protected Animation slideInFromRight() {
    return createSlide(1f, 0f);
  }

  /**
   * fromX and toX are fractions of the parent's width: -1 is one full width to the left, 1 is one
   * width to the right and 0 is at rest. Y stays 0 throughout.
   */
  protected final Animation createSlide(float fromX, float toX) {
    TranslateAnimation translate = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_PARENT, fromX,
        TranslateAnimation.RELATIVE_TO_PARENT, toX,
        TranslateAnimation.RELATIVE_TO_PARENT, 0,
        TranslateAnimation.RELATIVE_TO_PARENT, 0);
    translate.setDuration(duration);
    translate.setInterpolator(new AccelerateInterpolator());
    return translate;
  }
}
