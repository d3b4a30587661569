// Stand-in for the rewarded-video part of Google's mobile ads SDK (not served): no ad ever loads.
package com.google.android.gms.ads.reward

import android.content.Context

interface RewardItem {
	fun getType(): String
	fun getAmount(): Int
}

/**
 * Unlike the real interface, has no loadAd, show or isLoaded.
 */
interface RewardedVideoAd {
	fun setRewardedVideoAdListener(listener: RewardedVideoAdListener)
	fun pause(context: Context)
	fun resume(context: Context)
	fun destroy(context: Context)
}

interface RewardedVideoAdListener {
	fun onRewarded(reward: RewardItem)
	fun onRewardedVideoAdLoaded()
	fun onRewardedVideoAdOpened()
	fun onRewardedVideoStarted()
	fun onRewardedVideoAdClosed()
	fun onRewardedVideoAdLeftApplication()
	fun onRewardedVideoAdFailedToLoad(errorCode: Int)
	fun onRewardedVideoCompleted()
}
