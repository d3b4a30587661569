/*
 * A button drawn in a bundled medium-weight font resource that, on each click, shrinks briefly and
 * springs back with a bounce interpolator. The click itself is passed to the normal handling right
 * away, without waiting for the animation to finish.
 */
package com.talrevex.ankit.views.custom;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;
import android.view.animation.BounceInterpolator;

import com.talrevex.ankit.R;

public final class ANButton extends AppCompatButton {

   public ANButton(Context context) {
      this(context, null, 0);
   }

   public ANButton(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public ANButton(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.setTypeface(ResourcesCompat.getFont(this.getContext(), R.font.googlesans_medium));
   }

   @Override
   public boolean performClick() {
      // animate() returns the view's single shared ViewPropertyAnimator, so the chain on the next
      // line replaces this interpolator and the 1000 ms duration before anything runs.
      ViewPropertyAnimator animator = this.animate().setInterpolator(new BounceInterpolator());
      animator.setDuration(1000L);
      // Scales to 95% over 50 ms; the end action then scales back to 100% over 100 ms.
      this.animate().scaleX(0.95F).scaleY(0.95F).setInterpolator(new BounceInterpolator()).setDuration(50L).withEndAction(new Runnable() {
         @Override
         public final void run() {
            ViewPropertyAnimator endAnimator = ANButton.this.animate().scaleX(1.0F).scaleY(1.0F).setInterpolator(new BounceInterpolator());
            endAnimator.setDuration(100L);
         }
      });
      // Runs at once, while the shrink is still playing, so click listeners fire without waiting
      // for it.
      return super.performClick();
   }
}
