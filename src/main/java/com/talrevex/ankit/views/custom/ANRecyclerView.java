/*
 * A RecyclerView that shows or hides itself, an optional empty view and an optional error view
 * from the adapter's item count, an error flag and the visibility the caller last asked for. A
 * DataObserver on the current adapter reruns updateEmptyView on full changes, inserts and removes,
 * and setAdapter, setEmptyView, setErrorView and setVisibility rerun the updates themselves.
 * visibilityState keeps the caller's requested visibility apart from the actual one, because
 * updateEmptyView hides the list through super.setVisibility without touching it. Scroll changes
 * tell an optional ScrollListener whether the list sits at the top.
 */
package com.talrevex.ankit.views.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that swaps in an empty view or an error view.
 */
public final class ANRecyclerView extends RecyclerView {

   /**
    * One observer per view, kept so that it can be unregistered from an adapter that is being
    * replaced.
    */
   private final DataObserver dataObserver;
   private View emptyView;
   private View errorView;
   private boolean errorVisible;
   private ScrollListener scrollListener;
   /**
    * -1 asks canScrollVertically about upward scrolling, that is, whether there is content above
    * the current position.
    */
   private final int scrollDirection;
   /**
    * The visibility callers last requested; updateEmptyView reads it but never changes it.
    */
   private int visibilityState;


   public ANRecyclerView(Context context) {
      super(context);
      this.scrollDirection = -1;
      this.dataObserver = new DataObserver(this);
      this.visibilityState = this.getVisibility();
   }

   public ANRecyclerView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.scrollDirection = -1;
      this.dataObserver = new DataObserver(this);
      this.visibilityState = this.getVisibility();
   }

   public ANRecyclerView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.scrollDirection = -1;
      this.dataObserver = new DataObserver(this);
      this.visibilityState = this.getVisibility();
   }

   private final boolean isErrorShown() {
      return this.errorView != null && this.errorVisible;
   }

   /**
    * Static entry point for DataObserver to trigger a recompute.
    */
   public static final void onDataChanged(ANRecyclerView view) {
      view.updateEmptyView();
   }

   private final void updateEmptyView() {
      // Without both an empty view and an adapter nothing changes here, so the list's own
      // visibility is left alone.
      if(this.emptyView != null && this.getAdapter() != null) {
         RecyclerView.Adapter adapter = this.getAdapter();
         boolean isEmpty;
         if(adapter != null && adapter.getItemCount() == 0) {
            isEmpty = true;
         } else {
            isEmpty = false;
         }

         View view = this.emptyView;
         if(view != null) {
            int visibility;
            // Example: 0 items, no error and visibilityState VISIBLE give a VISIBLE empty view and
            // a GONE list; 3 items give the reverse; with the error shown both are GONE.
            if(isEmpty && !this.isErrorShown() && this.visibilityState == View.VISIBLE) {
               visibility = View.VISIBLE;
            } else {
               visibility = View.GONE;
            }

            view.setVisibility(visibility);
         }

         boolean showList;
         if(!isEmpty && !this.isErrorShown() && this.visibilityState == View.VISIBLE) {
            showList = true;
         } else {
            showList = false;
         }

         // super.setVisibility bypasses the override, so visibilityState keeps the caller's value
         // and the update doesn't recurse.
         super.setVisibility(showList ? View.VISIBLE : View.GONE);
      }

   }

   private final void updateErrorView() {
      if(this.errorView != null) {
         View view = this.errorView;
         if(view != null) {
            int visibility;
            // The error view appears only when the error is shown and the caller wants the list
            // visible.
            if(this.isErrorShown() && this.visibilityState == View.VISIBLE) {
               visibility = View.VISIBLE;
            } else {
               visibility = View.GONE;
            }

            view.setVisibility(visibility);
         }
      }

   }

   @Override
   protected void onScrollChanged(int l, int t, int oldl, int oldt) {
      super.onScrollChanged(l, t, oldl, oldt);
      // Runs on every scroll change, so the listener is called repeatedly, not only when the list
      // crosses the top.
      if(this.canScrollVertically(this.scrollDirection)) {
         ScrollListener listener = this.scrollListener;
         if(listener != null) {
            listener.onScrolledAwayFromTop();
         }
      } else {
         ScrollListener listener = this.scrollListener;
         if(listener != null) {
            listener.onScrolledToTop();
         }
      }
   }

   @Override
   public void setAdapter(RecyclerView.Adapter adapter) {
      RecyclerView.Adapter oldAdapter = this.getAdapter();
      // The old adapter is detached first so its later changes no longer drive this view.
      if(oldAdapter != null) {
         oldAdapter.unregisterAdapterDataObserver(this.dataObserver);
      }

      super.setAdapter(adapter);
      if(adapter != null) {
         adapter.registerAdapterDataObserver(this.dataObserver);
      }

      this.updateEmptyView();
   }

   public final void setEmptyView(View emptyView) {
      this.emptyView = emptyView;
      this.updateEmptyView();
   }

   /**
    * Setting an error view also marks the error as shown; with a null view isErrorShown stays
    * false. The error view is updated before the empty view and the list, which both hide while
    * the error shows.
    */
   public final void setErrorView(View errorView) {
      this.errorView = errorView;
      this.errorVisible = true;
      this.updateErrorView();
      this.updateEmptyView();
   }

   public final void setOnScrollListener(ScrollListener mListener) {
      this.scrollListener = mListener;
   }

   @Override
   public void setVisibility(int visibility) {
      // Records the request, then recomputes; GONE on the list also hides the empty and error
      // views.
      super.setVisibility(visibility);
      this.visibilityState = visibility;
      this.updateErrorView();
      this.updateEmptyView();
   }

   public interface ScrollListener {

      void onScrolledAwayFromTop();

      void onScrolledToTop();
   }
}
