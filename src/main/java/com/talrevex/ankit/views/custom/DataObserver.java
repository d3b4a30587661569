/*
 * An adapter observer that forwards full changes, inserts and removes to
 * ANRecyclerView.onDataChanged, so the empty view and the list's visibility are recomputed
 * whenever the item count may have changed. Item updates and moves keep the base class's empty
 * handlers.
 */
package com.talrevex.ankit.views.custom;

import android.support.v7.widget.RecyclerView;

public final class DataObserver extends RecyclerView.AdapterDataObserver {

   final ANRecyclerView recyclerView;


   /**
    * Package-private; each ANRecyclerView constructor creates one for its own view.
    */
   DataObserver(ANRecyclerView recyclerView) {
      this.recyclerView = recyclerView;
   }

   @Override
   public void onChanged() {
      ANRecyclerView.onDataChanged(this.recyclerView);
   }

   @Override
   public void onItemRangeInserted(int positionStart, int itemCount) {
      ANRecyclerView.onDataChanged(this.recyclerView);
   }

   @Override
   public void onItemRangeRemoved(int positionStart, int itemCount) {
      ANRecyclerView.onDataChanged(this.recyclerView);
   }
}
