/*
 * Robolectric tests of the list once storage is granted: a pull rescans, a search query filters
 * rows without regard to case on label or package, the floating button's dialog switches between
 * newest first and alphabetical, and coming back with no rows rescans. Each test writes its own
 * APKs into a fresh Downloads folder before starting MainActivity; files written after start show
 * only after a rescan, which is how the tests tell whether one happened. One test types during a
 * long scan to check that no rows are lost.
 */
package com.talrevex.apkmanager

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBar
import android.view.View
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Jobs 3, 4, 5 and 11: pull to refresh, search, sort, rescan on return. */
@RunWith(RobolectricTestRunner::class)
class ListTest {
	private val downloads = Device.downloads()
	private val day = 86_400_000L
	private val now = System.currentTimeMillis()

	/** A pull ends, once the spinner is in place, in the layout calling its refresh listener. */
	private fun pull(activity: MainActivity) {
		activity.refreshLayout.isRefreshing = true
		// Reads the layout's private mListener field by reflection and calls onRefresh on it, as
		// the layout would at the end of a pull.
		val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
		(listener.get(activity.refreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
		Device.idle(activity)
	}

	@Test
	fun pullRescansWithoutQueryAndOnlyStopsWithOne() {
		Device.apk(File(downloads, "a.apk"), "com.example.a", "Alpha", 1, "1")
		Device.grantStorage()
		val activity = Device.start()
		Device.apk(File(downloads, "b.apk"), "com.example.b", "Beta", 1, "1")
		// b.apk was written after start, so it shows only if the pull rescanned.
		pull(activity)
		assertEquals(listOf("Beta - 1 (1)", "Alpha - 1 (1)"), Device.titles(activity))
		assertFalse(activity.refreshLayout.isRefreshing)

		activity.searchView.setQuery("alp", false)
		Device.apk(File(downloads, "c.apk"), "com.example.c", "Alpine", 1, "1")
		// With a query set, the pull only stops the spinner: Alpine, which matches alp, stays out.
		pull(activity)
		assertEquals(listOf("Alpha - 1 (1)"), Device.titles(activity))
		assertFalse(activity.refreshLayout.isRefreshing)
	}

	@Test
	fun searchKeepsMatchingRowsOnceInOrderAndClearingBringsAllBack() {
		// Matches come from the label (Alpha, alpha) or the package (com.alp.beta); two files
		// share com.example.zeta, and Gamma matches neither.
		Device.apk(File(downloads, "1.apk"), "com.example.zeta", "Alpha", 1, "1", now - 4 * day)
		Device.apk(File(downloads, "2.apk"), "com.example.alpha", "alpha", 2, "2", now - 3 * day)
		Device.apk(File(downloads, "3.apk"), "com.example.zeta", "Alpha", 3, "3", now - 2 * day)
		Device.apk(File(downloads, "4.apk"), "com.alp.beta", "Beta", 4, "4", now - day)
		Device.apk(File(downloads, "5.apk"), "com.example.gamma", "Gamma", 5, "5", now)
		Device.grantStorage()
		val activity = Device.start()
		val bar = activity.supportActionBar!!

		activity.searchView.findViewById<View>(android.support.v7.appcompat.R.id.search_button).performClick()
		// Opening the search hides both the title and the up button.
		assertEquals(0, bar.displayOptions and (ActionBar.DISPLAY_SHOW_TITLE or ActionBar.DISPLAY_HOME_AS_UP))
		activity.searchView.setQuery("ALP", false)
		Device.idle(activity)
		// ALP in capitals still matches; the list fixes which rows match and their order, with
		// each file once and Gamma left out.
		assertEquals(listOf("alpha - 2 (2)", "Alpha - 3 (3)", "Alpha - 1 (1)", "Beta - 4 (4)"), Device.titles(activity))
		// The sort button hides while a query shows.
		assertEquals(View.GONE, activity.fab.visibility)

		activity.searchView.setQuery("xyz", false)
		Device.idle(activity)
		// No match leaves an empty title and an empty text quoting the query.
		assertEquals(listOf("title: ", "empty: No APK matches \"xyz\""), Device.screen(activity))

		activity.searchView.setQuery("", false)
		Device.idle(activity)
		assertEquals(5, Device.titles(activity).size)
		assertEquals(View.VISIBLE, activity.fab.visibility)
		activity.searchView.findViewById<View>(android.support.v7.appcompat.R.id.search_close_btn).performClick()
		// Closing the search brings back both title and up button.
		assertEquals(ActionBar.DISPLAY_SHOW_TITLE or ActionBar.DISPLAY_HOME_AS_UP, bar.displayOptions and (ActionBar.DISPLAY_SHOW_TITLE or ActionBar.DISPLAY_HOME_AS_UP))
		assertEquals("title: APK Manager", Device.screen(activity).first())
	}

	@Test
	fun typingWhileTheScanAddsRowsLosesNone() {
		// Forty files make the scan last long enough for the typing below to overlap it.
		for (i in 1..40) Device.apk(File(downloads, "$i.apk"), "com.example.p$i", "App $i", i, "1")
		// Started before the grant, so the scan begins only at the result below.
		val activity = Device.start()
		Device.grantStorage()
		activity.onRequestPermissionsResult(0, arrayOf(), intArrayOf(0, 0))
		val end = System.currentTimeMillis() + 2000
		// For two seconds flips the query between ap and app, both matching all forty labels, so
		// every row must survive.
		while (System.currentTimeMillis() < end) activity.searchView.setQuery(if (activity.searchView.query.length == 2) "app" else "ap", false)
		Device.idle(activity)
		assertEquals(40, Device.titles(activity).size)
	}

	@Test
	fun sortOrdersByDateOrByLabelThenHigherVersion() {
		Device.apk(File(downloads, "1.apk"), "com.example.b", "Beta", 1, "1", now - 2 * day)
		Device.apk(File(downloads, "2.apk"), "com.example.a", "Alpha", 1, "1", now)
		// Same label as 2.apk, at a higher version but a day older.
		Device.apk(File(downloads, "3.apk"), "com.example.a", "Alpha", 2, "2", now - day)
		Device.grantStorage()
		val activity = Device.start()

		activity.fab.performClick()
		val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
		assertEquals("Sort by", dialog.title)
		assertEquals(listOf("Last updated", "Alphabetical"), dialog.items.map { it.toString() })
		dialog.clickOnItem(1)
		Device.idle(activity)
		// Alphabetical puts the higher version of Alpha first.
		assertEquals(listOf("Alpha - 2 (2)", "Alpha - 1 (1)", "Beta - 1 (1)"), Device.titles(activity))

		activity.fab.performClick()
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
		Device.idle(activity)
		// Last updated puts the newest, Alpha 1, first.
		assertEquals(listOf("Alpha - 1 (1)", "Alpha - 2 (2)", "Beta - 1 (1)"), Device.titles(activity))
		// Choosing a sort leaves the search closed.
		assertEquals(true, activity.searchView.isIconified)
	}

	@Test
	fun returningWithAnEmptyListRescans() {
		Device.grantStorage()
		val activity = Device.start()
		assertEquals(listOf<String>(), Device.titles(activity))
		Device.apk(File(downloads, "a.apk"), "com.example.a", "Alpha", 1, "1")
		// A full stop and restart with no rows shown rescans and finds the file written meanwhile.
		Device.controller.pause().stop().restart().start().resume()
		Device.idle(activity)
		assertEquals(listOf("Alpha - 1 (1)"), Device.titles(activity))
	}
}
