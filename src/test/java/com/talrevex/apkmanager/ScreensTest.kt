/*
 * Robolectric tests of the secondary screens and pieces: the toolbar's home button opening a
 * WebviewActivity whose back key walks its history before closing, the banner, MainActivity's
 * start helper, a BaseAdActivity subclass that fails on create, and ANRecyclerView switching
 * between itself, an empty view and an error view as the adapter's contents change.
 */
package com.talrevex.apkmanager

import android.support.v7.app.ActionBar
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.talrevex.ankit.a.BaseAdActivity
import com.talrevex.ankit.views.WebviewActivity
import com.talrevex.ankit.views.custom.ANRecyclerView
import com.talrevex.apkmanager.adapter.ApkListAdapter
import com.talrevex.apkmanager.model.ApkItem
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 10 and 12, the privacy page and the banner, and the list's view switching. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
	/**
	 * Sends down then up, as a real key press would.
	 */
	private fun back(activity: WebviewActivity) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
		.forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

	@Test
	fun homeButtonOpensThePrivacyPageWhoseBackStepsThroughHistory() {
		Device.downloads()
		val main = Device.start()
		Device.children(main.toolbar).filterIsInstance<ImageButton>().single().performClick()
		// Builds the page from the intent MainActivity started.
		val page = Robolectric.buildActivity(WebviewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
		val bar = page.supportActionBar!!
		assertEquals("Privacy Policy", bar.title)
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
		val web = shadowOf(page.findViewById<WebView>(R.id.webview))
		assertEquals("https://privacy.example/privacy-policy", web.lastLoadedUrl)

		// With history, back steps one page and the page stays open; without it, back finishes the
		// activity.
		web.setCanGoBack(true)
		back(page)
		assertEquals(1, web.goBackInvocations)
		assertFalse(page.isFinishing)
		web.setCanGoBack(false)
		back(page)
		assertTrue(page.isFinishing)
	}

	@Test
	fun bannerIsAddedOnceAndHiddenWhenNoAdComes() {
		Device.downloads()
		val main = Device.start()
		// The banner is the container's first child.
		val banner = main.adView.getChildAt(0) as AdView
		assertEquals("YOUR_ADMOB_BANNER_UNIT_ID", banner.adUnitId)
		assertEquals(AdSize.SMART_BANNER, banner.adSize)
		// The ad stub always answers no fill, so the container hides.
		assertEquals(View.GONE, main.adView.visibility)
		// A second load into the same container must not add a second banner.
		main.loadBanner(AdSize.SMART_BANNER, main.adView) {}
		assertEquals(1, main.adView.childCount)
	}

	/**
	 * Supplies no app ID, which the test below expects creation to reject with an exception.
	 */
	class WithoutAppId : BaseAdActivity() {
		override fun onAdFinished(data: Any?) {}
	}

	@Test
	fun mainActivityStartsItselfAndAnAdActivityWithoutAppIdDoesNotStart() {
		Device.downloads()
		val main = Device.start()
		MainActivity.start(main)
		assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
		assertThrows(Exception::class.java) { Robolectric.buildActivity(WithoutAppId::class.java).create() }
	}

	@Test
	fun listShowsTheEmptyViewTheRowsOrTheErrorView() {
		val context = RuntimeEnvironment.getApplication()
		val list = ANRecyclerView(context)
		val empty = View(context)
		val error = View(context)
		// Adapter with a click handler that does nothing; the list watches its contents to switch
		// views.
		val adapter = ApkListAdapter { _, _ -> }
		list.adapter = adapter
		list.setEmptyView(empty)
		assertEquals(listOf(View.GONE, View.VISIBLE), listOf(list.visibility, empty.visibility))
		adapter.setItems(listOf(ApkItem()))
		assertEquals(listOf(View.VISIBLE, View.GONE), listOf(list.visibility, empty.visibility))
		adapter.removeItemAt(0)
		assertEquals(listOf(View.GONE, View.VISIBLE), listOf(list.visibility, empty.visibility))
		// refreshItem at 0 on the emptied adapter still leaves one row showing.
		adapter.refreshItem(ApkItem(), 0)
		assertEquals(listOf(View.VISIBLE, View.GONE), listOf(list.visibility, empty.visibility))
		// Setting an error view hides both the list and the empty view.
		list.setErrorView(error)
		assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(list.visibility, empty.visibility, error.visibility))
		// Hiding the list also hides its error view.
		list.visibility = View.GONE
		assertEquals(View.GONE, error.visibility)
	}
}
