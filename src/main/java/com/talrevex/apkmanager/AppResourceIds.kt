package com.talrevex.apkmanager

/**
 * The view ids of a list row (R.layout.item_apk_file).
 */
object AppResourceIds {
	object Ids {
		const val ivImage = R.id.ivImage
		const val tvTitle = R.id.tvTitle
		const val tvUpdatedAt = R.id.tvUpdatedAt
		const val tvFileName = R.id.tvFileName
		const val tvApplicationId = R.id.tvApplicationId
		const val tvSize = R.id.tvSize
		const val btInstall = R.id.btInstall
		const val btUninstall = R.id.btUninstall
		const val btOptions = R.id.btOptions
	}
}
