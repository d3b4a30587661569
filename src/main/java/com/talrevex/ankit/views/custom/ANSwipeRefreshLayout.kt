/*
 * Holds at most one chosen view and asks it, instead of the layout's own target, whether content
 * remains above, so a pull starts only at its top.
 */
package com.talrevex.ankit.views.custom

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.View

/**
 * SwipeRefreshLayout whose pull waits until the scroll-up child is scrolled to its top.
 */
class ANSwipeRefreshLayout(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

	private var scrollUpChild: View? = null

	fun setScrollUpChild(view: View) {
		scrollUpChild = view
	}

	/**
	 * canScrollVertically(-1) is true while the child can still move toward its top; before
	 * setScrollUpChild runs, the layout's own check decides.
	 */
	override fun canChildScrollUp() = scrollUpChild?.canScrollVertically(-1) ?: super.canChildScrollUp()
}
