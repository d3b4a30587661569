// Stand-in for Google's mobile ads SDK (not served). There is no ad network here: every banner
// load fails with "no fill", and nothing else is ever shown.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

object MobileAds {
	@JvmStatic
	fun initialize(context: Context, appId: String) {}

	@JvmStatic
	fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd = object : RewardedVideoAd {
		override fun setRewardedVideoAdListener(listener: RewardedVideoAdListener) {}
		override fun pause(context: Context) {}
		override fun resume(context: Context) {}
		override fun destroy(context: Context) {}
	}
}

class AdSize {
	companion object {
		@JvmField
		val SMART_BANNER = AdSize()
	}
}

class AdRequest {
	class Builder {
		fun build() = AdRequest()
	}

	companion object {
		const val ERROR_CODE_NO_FILL = 3
	}
}

abstract class AdListener {
	open fun onAdLoaded() {}
	open fun onAdFailedToLoad(errorCode: Int) {}
	open fun onAdOpened() {}
	open fun onAdClosed() {}
	open fun onAdLeftApplication() {}
}

class AdView(context: Context) : View(context) {
	var adSize: AdSize? = null
	var adUnitId: String? = null
	var adListener: AdListener? = null

	/** Answers the listener, once this call has returned, that no ad was had. */
	fun loadAd(request: AdRequest) {
		// Unlike the real AdView, which requests an ad over the network, this always posts
		// onAdFailedToLoad with no fill.
		Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) }
	}

	fun destroy() {}
}

class InterstitialAd(context: Context) {
	var adUnitId: String? = null
	var adListener: AdListener? = null
}
