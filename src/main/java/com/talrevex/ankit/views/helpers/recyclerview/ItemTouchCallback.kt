/*
 * Builds an ItemTouchHelper callback with no drag directions and both horizontal swipe directions,
 * leaving the swipe's outcome to the subclass.
 */
package com.talrevex.ankit.views.helpers.recyclerview

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/**
 * Lets rows be swiped away to the left or right; rows are not dragged. Subclasses act in onSwiped.
 */
abstract class ItemTouchCallback(context: Context) :
	ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

	/**
	 * Returning false refuses every move, so rows never change place.
	 */
	override fun onMove(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false
}
