package com.talrevex.ankit.views.helpers.recyclerview

import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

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

	private val detector = gestureDetector ?: GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
		override fun onSingleTapUp(e: MotionEvent): Boolean {
			val view = recyclerView.findChildViewUnder(e.x, e.y) ?: return false
			val position = recyclerView.getChildAdapterPosition(view)
			if (position != RecyclerView.NO_POSITION) callbacks.onItemClicked(position, view)
			return true
		}
	})

	override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
		detector.onTouchEvent(e)
		return false
	}

	override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

	override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
