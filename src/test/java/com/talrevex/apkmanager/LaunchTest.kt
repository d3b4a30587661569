/*
 * Robolectric tests of the first start: without permission the list is empty and storage is asked
 * for, and once granted the scan lists valid APKs newest first, reaching into subfolders and
 * leaving out a file that is not an APK. The second test walks the fallbacks: unknown storage
 * state, the storage root scanned, an unreadable root shown as a dialog, and a resume that
 * rescans.
 */
package com.talrevex.apkmanager

import android.Manifest
import android.graphics.Color
import android.os.Environment
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Paths

/** Jobs 1 and 2: launch, then scan and list once storage may be read. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
	private val jan2 = 1767355200000L // 2026-01-02, noon UTC

	@Test
	fun launchAsksForStorageThenListsTheApks() {
		val downloads = Device.downloads()
		val old = Device.apk(File(downloads, "apps/old.apk"), "com.example.old", "Old", 3, "1.2", jan2)
		val new = Device.apk(File(downloads, "new.apk"), "com.example.new", "New", 40, "4.0", jan2 + 86_400_000)
		// Not a valid package, so only two rows follow.
		File(downloads, "junk.apk").writeText("not an apk")
		val activity = Device.start()

		// Storage was not granted yet, so the first screen is empty.
		assertEquals(listOf("title: APK Manager", "empty: No APK files found"), Device.screen(activity))
		assertTrue(activity.searchView.isIconified)
		activity.toolbar.setTitleTextColor(Color.WHITE)
		assertEquals(Color.WHITE, Device.title(activity).currentTextColor)
		// The request code 0 is what onRequestPermissionsResult is called with below.
		assertEquals(0, shadowOf(activity).lastRequestedPermission.requestCode)
		assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)

		Device.grantStorage()
		activity.onRequestPermissionsResult(0, arrayOf(), intArrayOf(0, 0))
		Device.idle(activity)
		// new.apk is one day newer, so it comes first, dated Jan 03.
		assertEquals(listOf(
			"New - 4.0 (40) | Jan 03, 2026 | new.apk | com.example.new | ${new.length()} bytes | Install",
			"Old - 1.2 (3) | Jan 02, 2026 | old.apk | com.example.old | ${old.length()} bytes | Install"
		), Device.rows(activity))
		assertTrue(activity.recyclerView.getChildAt(0).findViewById<android.view.View>(R.id.ivImage).isShown)
	}

	@Test
	fun withoutDownloadsTheStorageRootIsScannedAndWithoutEitherADialogShows() {
		Device.downloads()
		// With the storage state unknown, the scan goes to the storage root instead of Downloads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN)
		Device.grantStorage()
		assertEquals(listOf("title: APK Manager", "empty: No APK files found"), Device.screen(Device.start()))

		Device.apk(File(Environment.getExternalStorageDirectory(), "Other/root.apk"), "com.example.root", "Root", 1, "1")
		assertEquals(listOf("Root - 1 (1)"), Device.titles(Device.start()))

		// A path that does not exist makes the storage unreadable.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent"))
		val activity = Device.start()
		assertEquals("dialog: The storage cannot be read.", Device.screen(activity).last())

		// Once the storage can be read, coming back to the app lists it.
		Device.downloads()
		Device.apk(File(Environment.getExternalStorageDirectory(), "Other/root.apk"), "com.example.root", "Root", 1, "1")
		// Pausing and resuming the same activity is what brings the rescan.
		Device.controller.pause().resume()
		Device.idle(activity)
		assertEquals(listOf("Root - 1 (1)"), Device.titles(activity))
	}
}
