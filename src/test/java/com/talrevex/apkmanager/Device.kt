/*
 * Test helper shared by every test class: it resets a temporary external storage, writes real APKs
 * with the aapt tool, grants storage permissions, starts MainActivity through a kept
 * ActivityController, and runs the main looper until a scan ends. The reading helpers turn the
 * screen into strings: screen joins the title, the rows or the empty text, and a showing dialog,
 * while rows binds a fresh view holder for each adapter position, so rows off screen count too.
 * downloads must run before apk and start, since it sets where external storage points.
 */
package com.talrevex.apkmanager

import android.Manifest
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_main.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files

/** The device's part for tests and the start example: storage, APK files, permission, screen. */
object Device {
	/** Lays storage out as on a device, with Downloads under the external storage root. */
	fun downloads(): File {
		// One root for the whole run, since FileProvider keeps the roots it has seen.
		ShadowEnvironment.setExternalStorageDirectory(root)
		// Public directories resolve under the same root, so Downloads is root/Download.
		ShadowEnvironment.setExternalStoragePublicDirectory(root)
		// Empties what an earlier test left while keeping the root itself.
		root.toFile().listFiles()?.forEach { it.deleteRecursively() }
		// A new folder each time, since parsed APKs are cached by path.
		return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "${++runs}")
	}

	private val root = Files.createTempDirectory("storage")
	/**
	 * Counts downloads calls in this run; the first call gives Download/1, the next Download/2.
	 */
	private var runs = 0
	/**
	 * Set by start and kept for tests that drive the lifecycle, such as pause and resume.
	 */
	lateinit var controller: ActivityController<MainActivity>

	/** Makes a real (unsigned) APK with aapt. */
	fun apk(file: File, pkg: String, label: String, versionCode: Int, versionName: String, time: Long = System.currentTimeMillis()): File {
		val manifest = File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml")
		manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
			android:versionCode="$versionCode" android:versionName="$versionName"><application android:label="$label"/></manifest>""")
		file.parentFile.mkdirs()
		// Needs aapt on the PATH and framework-res.apk at that fixed path; -f overwrites an
		// existing output, and a nonzero exit fails the check below.
		val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I",
			"/usr/share/android-framework-res/framework-res.apk", "-F", file.path).inheritIO().start()
		check(aapt.waitFor() == 0) { "aapt failed" }
		// The rows' dates and their newest-first order come from this time, as the tests' expected
		// rows show.
		file.setLastModified(time)
		return file
	}

	fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
		.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

	fun packageManager() = RuntimeEnvironment.getApplication().packageManager

	fun start(): MainActivity {
		controller = Robolectric.buildActivity(MainActivity::class.java).setup()
		return controller.get().also { idle(it) }
	}

	/** Runs the main looper until no scan is in progress, then lays the screen out. */
	fun idle(activity: MainActivity) {
		// Polls for up to ten seconds, 10 ms a pass, while the progress view shows; sleep always
		// returns true, so it only adds the pause to the loop condition.
		val end = System.currentTimeMillis() + 10_000
		do {
			shadowOf(Looper.getMainLooper()).idle()
		} while (activity.progress.visibility == View.VISIBLE && System.currentTimeMillis() < end && sleep())
		// A fixed 1080 by 1920 layout makes the RecyclerView create the row views that tests then
		// reach with getChildAt.
		activity.window.decorView.run {
			measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
			layout(0, 0, 1080, 1920)
		}
		shadowOf(Looper.getMainLooper()).idle()
	}

	private fun sleep() = Thread.sleep(10).let { true }

	/** What the screen shows: the toolbar title, then the rows or the empty text, then an open dialog's message. */
	fun screen(activity: MainActivity): List<String> {
		val title = title(activity).text
		// The empty text counts only while the empty view is visible; otherwise the list part is
		// empty.
		val list = rows(activity).ifEmpty { listOf("empty: " + activity.tvEmpty.text).filter { activity.emptyView.visibility == View.VISIBLE } }
		val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { "dialog: " + shadowOf(it).message }
		return listOf("title: $title") + list + listOfNotNull(dialog)
	}

	fun children(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }

	/** The toolbar's title view. */
	fun title(activity: MainActivity) = children(activity.toolbar).filterIsInstance<TextView>().first()

	/** The title line of each row shown. */
	fun titles(activity: MainActivity) = rows(activity).map { it.substringBefore(" |") }

	/** Each row shown, bound as the list binds it: its texts, with the buttons that show. */
	fun rows(activity: MainActivity): List<String> {
		val list = activity.recyclerView
		// No adapter, or a list that is not visible, reads as no rows.
		val adapter = list.adapter ?: return emptyList()
		if (list.visibility != View.VISIBLE) return emptyList()
		// Creates and binds a holder for every position, asking always for view type 0.
		return (0 until adapter.itemCount).map { position ->
			val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView
			val texts = listOf(R.id.tvTitle, R.id.tvUpdatedAt, R.id.tvFileName, R.id.tvApplicationId, R.id.tvSize)
				.map { row.findViewById<TextView>(it).text }
			// Only visible buttons count, so an installed app reads Install | Uninstall.
			val buttons = listOf(R.id.btInstall, R.id.btUninstall).map { row.findViewById<TextView>(it) }
				.filter { it.visibility == View.VISIBLE }.map { it.text }
			(texts + buttons).joinToString(" | ")
		}
	}
}
