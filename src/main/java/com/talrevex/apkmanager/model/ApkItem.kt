/*
 * Holds what is read from one APK file in mutable properties that stay null, zero or false until
 * set; only formattedSize is computed.
 */
package com.talrevex.apkmanager.model

import android.content.pm.ApplicationInfo
import org.apache.commons.io.FileUtils
import java.io.File
import java.util.Date

/**
 * One APK file found on the storage, as MainActivity reads it and the list shows it.
 */
class ApkItem {
	var appName: String? = null
	var fileName: String? = null
	var versionCode: Long = 0
	var versionName: String? = null
	var packageName: String? = null
	var applicationInfo: ApplicationInfo? = null
	var path: String? = null
	var file: File? = null
	var isInstalled: Boolean = false
	var date: Date? = null
	var signature: String? = null

	/**
	 * Reads the file's length on each access; with no file, or one that no longer exists, this
	 * shows zero bytes.
	 */
	val formattedSize: String
		get() = FileUtils.byteCountToDisplaySize(file?.length() ?: 0)
}
