/*
 * Custom toolbar that shows its title in its own single-line TextView, centred on the full toolbar
 * width. Each constructor builds that view in setupViews, and each onLayout re-centres it. The
 * first layout that finds menu items attaches a one-shot listener that narrows the title when it
 * would reach the menu. The title setters send text, colour and appearance to that view and
 * request a new layout.
 */
package com.talrevex.ankit.views.custom

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Display
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView
import com.talrevex.ankit.R
import org.jetbrains.anko.dimen
import org.jetbrains.anko.px2sp
import timber.log.Timber

class ANToolbar: Toolbar {

	// Shrinks the title so that it does not run under the menu items.
	class CenterTitleLayoutListener(private val view: View, private val toolbar: ANToolbar, val itemsCount: Int, val itemWidth: Int): ViewTreeObserver.OnGlobalLayoutListener {
		/**
		 * Acts only once the view has a measured size, then unregisters itself, so the width is
		 * cut at most once.
		 */
		override fun onGlobalLayout() {
			if (view.measuredWidth > 0 && view.measuredHeight > 0) {
				view.viewTreeObserver.removeOnGlobalLayoutListener(this)
				val titleWidth: Int = toolbar.titleView?.width!!
				// Example: screenWidth 1080, two items of 96 px and a title 800 px wide give 192 +
				// 400 = 592 > 540, so the width is set to 800 + (540 - 592) = 748.
				if ((itemWidth * itemsCount) + (titleWidth / 2) > toolbar.screenWidth / 2) {
					toolbar.titleView?.let {
						it.setWidth(toolbar.titleView?.width!! + ((toolbar.screenWidth / 2) - ((itemWidth * itemsCount) + (toolbar.titleView?.width!! / 2))))
					}
				}
			}
		}
	}

	private var screenWidth: Int = 0
	private var needsWidthAdjust = true
	private var titleColor: Int? = null
	// Nullable because the super constructor may call the overridden setters before this is initialised
	private var titleView: TextView? = TextView(context)

	constructor(context: Context) : super(context) {
		setupViews()
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		setupViews()
	}

	constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
		setupViews()
	}

	private fun getScreenSize(): Point {
		val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		var display: Display = windowManager.defaultDisplay
		var size = Point()
		display.getSize(size)
		return size
	}

	@SuppressLint("PrivateResource")
	private fun setupViews() {
		// The display width, not the toolbar width, is the reference for the title fit check.
		screenWidth = getScreenSize().x
		val customFont = ResourcesCompat.getFont(context, R.font.googlesans_regular)
		titleView?.typeface = customFont
		// A null colour is replaced with black but not applied to titleView; a colour already
		// stored is applied now that titleView exists.
		if (titleColor == null) {
			titleColor = ContextCompat.getColor(context, android.R.color.black)
		} else {
			titleView?.setTextColor(titleColor!!)
		}

		// Takes the support library's toolbar title size in pixels and converts it to sp, because
		// the textSize property is set in sp.
		val textSizeId = R.dimen.abc_text_size_title_material_toolbar
		val textSizePx: Int = context.dimen(textSizeId)
		val textSizeSp: Float = context.px2sp(textSizePx)
		titleView?.textSize = textSizeSp
		titleView?.ellipsize = TextUtils.TruncateAt.END
		titleView?.setSingleLine()
		// Added as an ordinary child with wrap-content size; onLayout then sets its x position.
		this.addView(titleView, Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
	}

	override fun setTitleTextAppearance(context: Context?, resId: Int) {
		titleView?.setTextAppearance(context, resId)
	}

	override fun onLayout(change: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(change, left, top, right, bottom)
		Timber.d("onLayout")
		val toolbarWidth = width
		// Centres on the toolbar's own width: for a width of 1080 and a title of 400, x = 340.
		titleView?.x = ((toolbarWidth - titleView?.width!!) / 2).toFloat()
		val menuSize = menu.size()
		Timber.d("menuSize: %s", menuSize)

		// needsWidthAdjust makes the fit check run once per toolbar, on the first layout with menu
		// items; later menu changes do not repeat it.
		if (menuSize != 0 && needsWidthAdjust) {
			needsWidthAdjust = false
			val a = context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
			// Estimated width of one menu item
			var width = a.getDimension(0, 0f).toInt()
			// The actionBarSize value, minus 16, stands in as the width of one item.
			width -= 16

			a.recycle()
			titleView?.let {
				// The listener waits for titleView's next global layout, so it reads the real
				// title width.
				it.viewTreeObserver.addOnGlobalLayoutListener(CenterTitleLayoutListener(it, this, menuSize, width))
			}
		}
	}

	override fun setTitle(resId: Int) {
		titleView?.setText(resId)
		// requestLayout leads to onLayout, which re-centres the title for its new width.
		requestLayout()
	}

	override fun setTitle(title: CharSequence?) {
		titleView?.text = title
		requestLayout()
	}

	override fun setTitleTextColor(color: Int) {
		// Stored for setupViews, as the super constructor may call this before titleView exists.
		titleColor = color
		titleView?.setTextColor(color)
	}

}
