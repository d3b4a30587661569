/*
 * Robolectric tests that write two APKs into Downloads, start MainActivity with storage granted,
 * and delete a row either from its options dialog or by a swipe. deleteUndoThenDelete checks that
 * the row goes at once and the snackbar names the file and folder, that undo restores both rows
 * and the file, and that a second delete left to time out removes only that file from disk.
 */
package com.talrevex.apkmanager

import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.Snackbar
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/** Job 8: delete with undo, from the options button and by a swipe. */
@RunWith(RobolectricTestRunner::class)
class DeleteTest {
	private val downloads = Device.downloads()
	private val now = System.currentTimeMillis()
	private val first = Device.apk(File(downloads, "a.apk"), "com.example.a", "Alpha", 1, "1", now)
	/**
	 * One day older, so the newest-first list puts Alpha at row 0 and Beta at row 1, the rows the
	 * two delete helpers use.
	 */
	private val last = Device.apk(File(downloads, "b.apk"), "com.example.b", "Beta", 1, "1", now - 86_400_000)
	/**
	 * Declared after the files so the first scan finds them; storage is granted before the
	 * activity starts.
	 */
	private val activity = Device.grantStorage().let { Device.start() }

	private fun snackbar() = Device.children(activity.mainContent).filterIsInstance<Snackbar.SnackbarLayout>().single()

	private fun deleteSecondWithOptions() {
		// Row 1 is Beta, so its options dialog is titled b.apk; item 0 of that dialog is delete.
		activity.recyclerView.getChildAt(1).findViewById<View>(R.id.btOptions).performClick()
		val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
		assertEquals("b.apk", dialog.title)
		dialog.clickOnItem(0)
		Device.idle(activity)
	}

	private fun swipeFirst() {
		val y = activity.recyclerView.getChildAt(0).top + 10f
		val time = SystemClock.uptimeMillis()
		// Down, two moves and up along row 0, 990 pixels to the right in all, with one timestamp
		// for every event, enough for the swipe callback to fire.
		listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_MOVE to 1000f, MotionEvent.ACTION_UP to 1000f)
			.forEach { (action, x) -> activity.recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0)) }
		// Lets the swipe animation and the removal it starts finish on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
		Device.idle(activity)
	}

	/** Deletes, undoes, deletes again and lets the snackbar time out. */
	private fun deleteUndoThenDelete(delete: () -> Unit, file: File, remaining: String) {
		delete()
		assertEquals(listOf(remaining), Device.titles(activity))
		assertEquals("${file.name} deleted from ${file.path}", snackbar().findViewById<TextView>(android.support.design.R.id.snackbar_text).text)
		snackbar().findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
		// The looper is run five seconds forward after undo, so any pending delete would have run
		// by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
		Device.idle(activity)
		assertEquals(listOf("Alpha - 1 (1)", "Beta - 1 (1)"), Device.titles(activity))
		assertTrue(file.exists())

		delete()
		// Left alone, the snackbar times out within these five seconds, and only then is the file
		// removed, as the assertFalse below shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
		Device.idle(activity)
		assertEquals(listOf(remaining), Device.titles(activity))
		assertFalse(file.exists())
		// The other APK must still be on disk.
		assertTrue((if (file == first) last else first).exists())
	}

	@Test
	fun optionsDeleteRemovesTheRowUndoBringsItBackOtherwiseTheFileGoes() = deleteUndoThenDelete(::deleteSecondWithOptions, last, "Alpha - 1 (1)")

	@Test
	fun swipeRemovesTheRowUndoBringsItBackOtherwiseTheFileGoes() = deleteUndoThenDelete(::swipeFirst, first, "Beta - 1 (1)")
}
