/*
 * Robolectric tests of a row's actions: Install starts the system installer with a content URI for
 * the file, Uninstall asks the system to delete the package, and a tap on the row offers to open
 * the app. Package state is faked through the shadow PackageManager and results come back through
 * the shadow activity, checking that only a successful result for the right request brings a
 * rescan showing the new state.
 */
package com.talrevex.apkmanager

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Jobs 6, 7 and 9: install, uninstall and open, from a row. */
@RunWith(RobolectricTestRunner::class)
class RowActionsTest {
	/**
	 * Written to Download/<n>/a.apk, where n comes from Device.downloads; that folder appears in
	 * the expected URI.
	 */
	private val apk = Device.apk(File(Device.downloads(), "a.apk"), "com.example.a", "Alpha", 1, "1")

	/**
	 * Registers a bare package under that name, enough for the row to count as installed.
	 */
	private fun install(pkg: String) = shadowOf(Device.packageManager()).installPackage(PackageInfo().apply { packageName = pkg })

	private fun start() = Device.grantStorage().let { Device.start() }

	private fun row(activity: MainActivity) = activity.recyclerView.getChildAt(0)

	/**
	 * Keeps what follows the size, the visible buttons, for example Install | Uninstall.
	 */
	private fun buttons(activity: MainActivity) = Device.rows(activity).single().substringAfter(" bytes | ")

	@Test
	fun installStartsTheInstallerWithTheFileAndRescansOnlyOnSuccess() {
		val activity = start()
		row(activity).findViewById<View>(R.id.btInstall).performClick()
		val started = shadowOf(activity).nextStartedActivityForResult
		assertEquals("android.intent.action.INSTALL_PACKAGE", started.intent.action)
		// The file is shared through the app's FileProvider, whose authority and path mapping the
		// expected URI spells out.
		assertEquals("content://com.example.apkmanager.provider/external/Download/${apk.parentFile.name}/a.apk", started.intent.data.toString())
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

		// The package exists now, yet a cancelled result and an OK result under request code 1
		// must not rescan, so the row still shows only Install.
		install("com.example.a")
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null)
		Device.idle(activity)
		assertEquals("Install", buttons(activity))
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
		Device.idle(activity)
		assertEquals("Install | Uninstall", buttons(activity))
	}

	@Test
	fun uninstallAsksToDeleteThePackageAndRescansOnSuccess() {
		install("com.example.a")
		val activity = start()
		row(activity).findViewById<View>(R.id.btUninstall).performClick()
		val started = shadowOf(activity).nextStartedActivityForResult
		assertEquals(Intent.ACTION_DELETE, started.intent.action)
		assertEquals("package:com.example.a", started.intent.data.toString())
		assertEquals(4984, started.requestCode)

		// Removed before the OK result, so the rescan shows Install alone.
		shadowOf(Device.packageManager()).deletePackage("com.example.a")
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
		Device.idle(activity)
		assertEquals("Install", buttons(activity))
	}

	/** Taps the row, or the given view of it, as a finger would. */
	private fun tap(activity: MainActivity, target: View = row(activity)) {
		// Converts the target's window position into list coordinates and taps 2 pixels inside its
		// top-left corner, down and up at one instant, which the list's detector reads as a single
		// tap.
		val at = IntArray(2).also { target.getLocationInWindow(it) }
		val list = IntArray(2).also { activity.recyclerView.getLocationInWindow(it) }
		val time = SystemClock.uptimeMillis()
		listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
			activity.recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time, it, at[0] - list[0] + 2f, at[1] - list[1] + 2f, 0))
		}
		Device.idle(activity)
	}

	@Test
	fun tapOpensAnInstalledAppOrSaysItCannot() {
		val notInstalled = start()
		// A tap on the Install button goes to the button: no dialog opens and the installer
		// starts.
		tap(notInstalled, row(notInstalled).findViewById(R.id.btInstall))
		assertNull(ShadowAlertDialog.getLatestAlertDialog())
		assertEquals("android.intent.action.INSTALL_PACKAGE", shadowOf(notInstalled).nextStartedActivity.action)
		tap(notInstalled)
		// Tapping the row itself asks instead, and here says it cannot open.
		assertEquals("dialog: This app is not installed, so it cannot be opened.", Device.screen(notInstalled).last())

		install("com.example.a")
		val activity = Device.start()
		tap(activity)
		assertEquals("dialog: This app is installed. Open it?", Device.screen(activity).last())
		// The package has no launcher activity yet, so confirming starts nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
		assertNull(shadowOf(activity).nextStartedActivity)

		// A MAIN and LAUNCHER activity gives the package a launch intent, which confirming now
		// starts.
		val main = ComponentName("com.example.a", "com.example.a.Main")
		shadowOf(Device.packageManager()).addActivityIfNotPresent(main)
		shadowOf(Device.packageManager()).addIntentFilterForActivity(main,
			IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
		tap(activity)
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
		assertEquals(main, shadowOf(activity).nextStartedActivity.component)
	}
}
