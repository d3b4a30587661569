package com.talrevex.ankit.a;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import timber.log.Timber;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.talrevex.ankit.commons.BaseActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Abstract activity to be extended by Activities that need ad(s).
 *
 * Subclasses must override the app id getter, and the ad unit id getters
 * for the ads they show.
 */
public abstract class BaseAdActivity extends BaseActivity implements RewardedVideoAdListener
{
    /**
     * The field is private and final, so a subclass supplies its id by overriding the getter, not
     * by assigning the field.
     */
    final private String appId = "AdMob app id is not overridden!";
    public String getAppId()
    {
        return appId;
    }

    final private String bannerId = "AdMob banner id is not overridden!";
    public String getBannerId()
    {
        return bannerId;
    }

    final private String videoUnitId = "AdMob video unit id is not overridden!";

    final private String interstitialId = "AdMob interstitial ad id is not overridden!";
    public String getInterstitialId()
    {
        return interstitialId;
    }

    private boolean autoLoadEnabled = true;

    private RewardedVideoAd rewardedVideoAd;
    private InterstitialAd interstitialAd;
    private AdView adView;
    private Object pendingData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Notify if App Id has not been overridden
        if ("AdMob app id is not overridden!".equals(getAppId()))
        {
            throw sneakyThrow(new Exception("AdMob app id is not overridden!"));
        }

        MobileAds.initialize(this, getAppId());
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);

        // Set up InterstitialAd
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getInterstitialId());
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                Timber.d("onAdLoaded");
            }

            @Override
            public void onAdClosed()
            {
                Timber.d("onAdClosed");
                // Both close and leave-application call onAdFinished, so an ad that is left and
                // then closed may reach it twice. Implementations should tolerate repeated calls
                // with the same data.
                onAdFinished(pendingData);
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                Timber.d("onAdFailedToLoad");
            }

            @Override
            public void onAdLeftApplication()
            {
                Timber.d("onAdLeftApplication");
                onAdFinished(pendingData);
            }

            @Override
            public void onAdOpened()
            {
                Timber.d("onAdOpened");
            }
        });
    }

    /**
     * Called when the InterstitialAd or the rewarded video ad is closed, and also
     * when the user clicks the ad, and leaves the application.
     * <p>
     * Client should override this in their base activity class, to continue where
     * they last left, and keep the implementation agnostic of the Ad that is
     * responsible for this method being called.
     *
     * @param data is the object required to continue the class's progression
     */
    public abstract void onAdFinished(Object data);

    /**
     * Call on banner ad of given size.
     *
     * @param adSize is the size of the ad to be loaded.
     * @param bannerContainer is the container to which the ad will be appended.
     * @param onAdLoaded closure is called with true when ad has loaded, or false if a failure occurred.
     */
    public final void loadBanner(AdSize adSize, LinearLayout bannerContainer,
                           final Function1<? super Boolean, Unit> onAdLoaded)
    {
        if (bannerContainer == null) return;

        // Only load when the container holds no banner yet
        if (bannerContainer.getChildCount() == 0)
        {
            adView = new AdView(this);
            // The listener shows this banner, even when a later call replaces the field.
            final AdView banner = adView;

            adView.setAdSize(adSize);
            adView.setAdUnitId(getBannerId());

            // Hide while loading
            adView.setVisibility(View.GONE);

            // Append to container
            bannerContainer.addView(adView);

            // Load ad
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    banner.setVisibility(View.VISIBLE);

                    // The callback receives true only after the banner is made visible, and false
                    // on any load failure.
                    onAdLoaded.invoke(true);
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    onAdLoaded.invoke(false);
                }

                @Override
                public void onAdOpened()
                {

                }

                @Override
                public void onAdClosed()
                {
                }

                @Override
                public void onAdLeftApplication()
                {
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // rewardedVideoAd is always set once onCreate completes. adView stays null until
        // loadBanner adds a banner, hence the null check.
        rewardedVideoAd.destroy(this);
        if(adView != null) adView.destroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The rewarded video ad follows the activity lifecycle, so pause and resume are forwarded
        // to it here.
        rewardedVideoAd.pause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        rewardedVideoAd.resume(this);
    }

    @Override
    public void onRewarded(RewardItem reward)
    {
        Timber.d("onRewarded! currency: " + reward.getType() + " amount: " + reward.getAmount());
    }

    @Override
    public void onRewardedVideoStarted()
    {
        Timber.d("onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoAdLoaded()
    {
        Timber.d("onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        Timber.d("onRewardedVideoAdFailedToLoad: " + errorCode);
    }

    @Override
    public void onRewardedVideoAdOpened()
    {
        Timber.d("onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoAdClosed()
    {
        Timber.d("onRewardedVideoAdClosed");
        onAdFinished(pendingData);
    }

    @Override
    public void onRewardedVideoAdLeftApplication()
    {
        Timber.d("onRewardedVideoAdLeftApplication");
        onAdFinished(pendingData);
    }

    @Override
    public void onRewardedVideoCompleted()
    {
        Timber.d("onRewardedVideoCompleted");
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the checked exception is thrown as-is. At the call
        // site T is inferred as RuntimeException, so callers need no throws clause. The method
        // never returns; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
