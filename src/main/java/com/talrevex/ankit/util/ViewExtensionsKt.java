/*
 * Static helpers that resolve a color resource through ContextCompat and attach a
 * RecyclerScrollListener to a RecyclerView.
 */
package com.talrevex.ankit.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import com.talrevex.ankit.views.helpers.recyclerview.RecyclerScrollListener;

public final class ViewExtensionsKt {

   public static final int getColor(Context context, int colorRes) {
      return ContextCompat.getColor(context, colorRes);
   }

   public static final void addScrollListener(RecyclerView recyclerView, RecyclerScrollListener.ScrollCallbacks listener) {
      // The listener is added as an item touch listener, so touch events on the list drive it; the
      // third constructor argument is left null.
      recyclerView.addOnItemTouchListener(new RecyclerScrollListener(recyclerView, listener, null));
   }
}
