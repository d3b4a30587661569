/*
 * Runs the app once on a prepared Robolectric device: APKs from the -Dapks folder go into
 * Downloads, storage is granted, and the scanned screen is printed.
 */
package com.talrevex.apkmanager

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start example (not a test): Android, here Robolectric, starts MainActivity on a device whose
 * Downloads hold the .apk files of the folder named by -Dapks; the user allows storage access.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
	@Test
	fun start() {
		// The parent of the numbered folder is Downloads itself.
		val downloads = Device.downloads().parentFile
		// Copies keep their modified times, which set the rows' dates and order; without -Dapks
		// the working folder is read.
		File(System.getProperty("apks", ".")).listFiles { file -> file.name.endsWith(".apk") }
			?.forEach { it.copyTo(File(downloads, it.name)).setLastModified(it.lastModified()) }
		val activity = Device.start()
		Device.grantStorage()
		val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		// The result is delivered by hand after granting, as the system would once the user
		// allows.
		activity.onRequestPermissionsResult(0, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
		Device.idle(activity)
		Device.screen(activity).forEach(::println)
	}
}
