/*
 * Checks runtime permissions, asks the system only for the missing ones, and lets the caller test
 * the matching result callback.
 */
package com.talrevex.ankit.installer

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object PermissionHelper {
	fun requestIfMissing(activity: Activity, requestCode: Int, vararg permissions: String): Boolean {
		var isAllGranted = true
		val permissionsList = arrayListOf<String>()
		permissions.forEach {
			val ok = ContextCompat.checkSelfPermission(activity, it
			) == PackageManager.PERMISSION_GRANTED
			isAllGranted = isAllGranted && ok
			if (!ok) {
				permissionsList.add(it)
			}
		}
		// True means nothing was requested; false means a request with requestCode is now pending
		// and the answer arrives in the result callback.
		if (isAllGranted) {
			return true
		} else {
			ActivityCompat.requestPermissions(activity, permissionsList.toTypedArray(), requestCode)
			return false
		}
	}

	fun isRequestGranted(requestCode: Int, expectedRequestCode: Int, grantResults: IntArray): Boolean {
		// Only the first result is read, so with several permissions the others do not affect the
		// answer; an empty array counts as not granted.
		return requestCode == expectedRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
	}
}
