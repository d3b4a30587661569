/*
 * Passes every touch the list sees to a GestureDetector while never claiming the gesture, so
 * scrolling and row buttons keep working. On a single tap, the built-in detector finds the row
 * under the finger, ignores taps on a visible clickable descendant, and reports the adapter
 * position.
 */
package com.talrevex.ankit.views.helpers.recyclerview

import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * Reports a tap on a row of the list to its callbacks, with the row's adapter position and view.
 * Taps are found by the given GestureDetector, or by one of its own when none is given.
 */
class RecyclerScrollListener(
	private val recyclerView: RecyclerView,
	private val callbacks: ScrollCallbacks,
	gestureDetector: GestureDetector?
) : RecyclerView.OnItemTouchListener {

	open class ScrollCallbacks {
		open fun onItemClicked(position: Int, view: View) {}
	}

	/**
	 * When a detector is given, it replaces the built-in listener entirely, so onItemClicked fires
	 * only if that detector calls it.
	 */
	private val detector = gestureDetector ?: GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
		override fun onSingleTapUp(e: MotionEvent): Boolean {
			val view = recyclerView.findChildViewUnder(e.x, e.y) ?: return false
			// NO_POSITION comes while a row is being removed or the adapter is changing; such taps
			// are consumed but not reported.
			val position = recyclerView.getChildAdapterPosition(view)
			// A tap on a button of the row belongs to that button.
			if (position != RecyclerView.NO_POSITION && !view.hasClickableAt(e.x - view.left, e.y - view.top))
				callbacks.onItemClicked(position, view)
			return true
		}
	})

	/**
	 * The point is relative to this view; each child it hits is tested again with the point
	 * shifted by that child's left and top.
	 */
	private fun View.hasClickableAt(x: Float, y: Float): Boolean = this is ViewGroup && (0 until childCount).map { getChildAt(it) }.any {
		it.visibility == View.VISIBLE && x >= it.left && x < it.right && y >= it.top && y < it.bottom &&
			(it.isClickable || it.hasClickableAt(x - it.left, y - it.top))
	}

	/**
	 * Returning false leaves every event to the list; the detector only watches.
	 */
	override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
		detector.onTouchEvent(e)
		return false
	}

	override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

	override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
