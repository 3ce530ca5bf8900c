/*
 * Connects the SDK's own ad network to the AdResponse contract. initialize reads impression caps,
 * a VAST URL and an optional placement policy from settings, and the policy is turned into a list
 * of PlacementState that backs isActive, isBackedOff and resetPlacement. loadAd either returns
 * placement data it was given or fetches it through AdLoader, logging the request in the manager's
 * database and later updating that row with elapsed time and a result code. The banner, native,
 * interstitial, app open and rewarded loaders each fetch an AdPayload and hand a view, native ad
 * object or show callback to the caller's callback. Each show path marks the same database row as
 * shown with a timestamp.
 */
package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.FrameLayout
import com.adivery.sdk.AdFuture
import com.adivery.sdk.AdManager
import com.adivery.sdk.AdPolicyResponse
import com.adivery.sdk.AdNetworkEntry
import com.adivery.sdk.AdResponse
import com.adivery.sdk.AdLoader
import com.adivery.sdk.AdiveryBannerCallback
import com.adivery.sdk.AdiveryNativeCallback
import com.adivery.sdk.AdiveryInterstitialCallback
import com.adivery.sdk.AdiveryRewardedCallback
import com.adivery.sdk.AdiveryAppOpenCallback
import com.adivery.sdk.AdiveryException
import com.adivery.sdk.AssetStore
import com.adivery.sdk.BannerLoaderBase
import com.adivery.sdk.BannerSize
import com.adivery.sdk.ActivityCallback
import com.adivery.sdk.ActivityViewHost
import com.adivery.sdk.InterstitialLoaderBase
import com.adivery.sdk.InterstitialShowCallback
import com.adivery.sdk.Logger
import com.adivery.sdk.NativeLoaderBase
import com.adivery.sdk.AppOpenLoaderBase
import com.adivery.sdk.RewardedLoaderBase
import com.adivery.sdk.PlacementState
import com.adivery.sdk.UiUtils
import com.adivery.sdk.RequestIds
import kotlin.math.floor
import org.json.JSONException
import org.json.JSONObject

class AdiveryAdapter : AdResponse("ADIVERY", "com.adivery.sdk.Adivery") {
    /**
     * Set only in initialize; reading it before initialize has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vastUrl: String
    /**
     * Replaced as a whole by parsePlacements; lookups by id use the first match, so a duplicate id
     * in the policy is shadowed.
     */
    private val placements = mutableListOf<PlacementState>()

    override fun setLogging(enabled: Boolean) = Logger.setEnabled(enabled)

    override fun initialize() {
        Logger.info("adivery initialize called")
        // If settings contain impression_caps, the manager's impressionCaps must be non-null,
        // because the load call asserts it with !!.
        val impressionCaps = adManager.impressionCaps
        with(settings.optJSONArray("impression_caps")) {
            if (this == null) Logger.warn("No ImpressionCap found.")
            else impressionCaps!!.load(this)
        }
        // getString throws JSONException when vast_url is missing, so initialize stops here and
        // the policy is never parsed.
        vastUrl = settings.getString("vast_url")

        // Without a policy the list stays as it was (empty at first), so every placement reads as
        // active and not backed off.
        settings.optJSONObject("policy")?.let(::parsePlacements)
    }

    override fun isActive(placementId: String): Boolean {
        // A placement the policy does not list counts as active.
        return placements.find { it.placementId == placementId }?.active ?: true
    }

    override fun isBackedOff(placementId: String): Boolean {
        // Returns true only when the placement is in backoff; a placement the policy does not list
        // is not backed off.
        return placements.find { it.placementId == placementId }?.isBackedOff ?: false
    }

    override fun resetPlacement(placementId: String) {
        // Does nothing for an id that is not in the policy.
        placements.find { it.placementId == placementId }?.resetBackoff()
    }

    /**
     * Ids pass through unchanged, whatever the network entry.
     */
    override fun mapPlacementId(placementId: String, network: AdNetworkEntry): String? = placementId

    override fun loadAd(
        context: Context,
        adivery: AdManager,
        placementId: String,
        placementType: String,
        placementData: AdPolicyResponse?,
        timeout: Int
    ): AdFuture<AdPolicyResponse?> {
        // Given placement data is returned at once in a future, with no database row and no
        // network request.
        return placementData?.let {
            AdFuture.supplyAsync<AdPolicyResponse?> { it }
        } ?: run {
            val dbTime = System.currentTimeMillis()
            // dbId is null when the manager has no database, and all later row updates for this
            // request are then skipped.
            val dbId = adivery.database?.insert(dbTime.toString(), RequestIds.next(), placementId, placementType)

            // finishLoad runs only on success; any failure, including one thrown inside
            // finishLoad, reaches handleLoadError.
            AdLoader.fetch(context, adivery, placementId, placementType, timeout).thenApply {
                finishLoad(dbId, adivery, dbTime, it)
            }.exceptionally {
                handleLoadError(dbId, adivery, dbTime, it)
            }
        }
    }

    // region Common

    private fun parsePlacements(policy: JSONObject) {
        // Clearing first means a placement dropped from a new policy falls back to the defaults
        // (active, not backed off). A missing key throws part way through and leaves only the
        // entries added before it.
        placements.clear()
        val placementsArray = policy.getJSONArray("placements")
        val placementObjects = (0 until placementsArray.length()).map { placementsArray.getJSONObject(it) }
        for (placement in placementObjects) {
            val id = placement.getString("placement_id")
            val backoff = placement.getInt("backoff")
            val active = placement.getBoolean("active")
            placements.add(PlacementState(id, backoff, active))
        }
    }

    private fun finishLoad(
        dbId: Long?,
        manager: AdManager,
        startTime: Long,
        response: AdPolicyResponse?
    ): AdPolicyResponse? {
        // Uses the first network entry whose name matches this adapter. If that entry has extras
        // without a policy key, getJSONObject throws and the future completes exceptionally.
        val policy = response?.networks
                ?.firstOrNull { it?.networkName == networkName }
                ?.extras
                ?.getJSONObject("policy")
        policy?.let(::parsePlacements)
        // Attaches the row id to the response so later show steps can update the same row.
        response?.dbId = dbId

        // Elapsed time is stored as a string, e.g. start 1000 ms and now 1450 ms gives "450".
        dbId?.let {
            manager.database?.update(
                it,
                elapsedTime = (System.currentTimeMillis() - startTime).toString(),
                requestCode = response?.code.toString()
            )
        }
        return response
    }

    /**
     * An error code is recorded only when the cause is an AdiveryException; any other failure
     * leaves the row untouched. Rethrowing keeps the future failed for the caller.
     */
    private fun handleLoadError(dbId: Long?, manager: AdManager, startTime: Long, throwable: Throwable): AdPolicyResponse? {
        (throwable.cause as? AdiveryException)?.let { exception ->
            dbId?.let {
                manager.database?.update(it,
                    elapsedTime = (System.currentTimeMillis() - startTime).toString(),
                    requestCode = exception.errorCode.toString()
                )
            }
        }

        throw throwable
    }

    // endregion

    // region Banner

    private inner class BannerLoader(private val size: BannerSize) : BannerLoaderBase() {
        /**
         * Fetches the payload, then on the UI thread wraps an AdLayout in a FrameLayout sized to
         * the requested banner.
         */
        override fun loadBanner(context: Context, params: JSONObject, callback: AdiveryBannerCallback, dbId: Long?) {
            AdPayload.fetch(params, callback, adManager.config!!) { payload ->
                UiUtils.post {
                    val container = FrameLayout(context)
                    // floor drops the fractional pixel, e.g. 320 dp at density 2.625 gives 840.0
                    // and 50 dp gives 131.25, which becomes 131.
                    val width = floor(convertBannerWidth(size.width, context).toDouble()).toInt()
                    val height = floor(convertBannerHeight(size.height, context).toDouble()).toInt()
                    // The ad view gets the application context, while the container uses the
                    // context passed in.
                    container.addView(AdLayout(context.applicationContext, payload!!), FrameLayout.LayoutParams(width, height))
                    callback.onAdLoaded(container)
                    if (dbId != null) {
                        // The row is marked shown as soon as the banner view is delivered to the
                        // callback.
                        adManager.database?.update(dbId, shown = true, shownTime = System.currentTimeMillis().toString())
                    } else {
                        Logger.error("DB ID should not be null!")
                    }
                }
            }
        }
    }

    private fun bannerLoader(size: BannerSize) = BannerLoader(size)

    private fun adaptiveBannerHeight(context: Context): Int {
        val metrics = context.resources.displayMetrics
        val dpHeight = metrics.heightPixels / metrics.density
        // Example: heightPixels 1920 at density 3 gives 640 dp, so 50; 2560 at density 2 gives
        // 1280 dp, so 90. The result is in dp and is converted to pixels by the caller.
        return if (dpHeight.toInt() <= 720) 50 else 90
    }

    // -1 stands for the full screen width
    private fun convertBannerWidth(value: Int, context: Context): Float {
        if (value == -1) {
            // Screen width is already in pixels, so it skips toPx.
            return getScreenWidth(context).toFloat()
        }
        return UiUtils.toPx(value, context)
    }

    // -2 stands for the adaptive banner height
    private fun convertBannerHeight(value: Int, context: Context): Float {
        if (value == -2) {
            // The adaptive height is picked in dp and then converted to pixels like any other
            // value.
            return UiUtils.toPx(adaptiveBannerHeight(context), context)
        }
        return UiUtils.toPx(value, context)
    }

    private fun getScreenWidth(context: Context) = context.resources.displayMetrics.widthPixels

    // endregion

    override fun createBannerLoader(bannerSize: BannerSize, onAdLoadedOrFailed: (Boolean) -> Unit): BannerLoaderBase {
        // The onAdLoadedOrFailed lambda is not passed to the banner loader.
        return bannerLoader(bannerSize)
    }

    // region Native

    private inner class NativeLoader(private val onAdLoadedOrFailed: (Boolean) -> Unit) : NativeLoaderBase() {
        override fun loadNative(context: Context, params: JSONObject, callback: AdiveryNativeCallback, dbId: Long?) {
            // When the payload is null, nothing further is called from here.
            AdPayload.fetch(params, callback, adManager.config!!) { payload ->
                payload?.let { loadNativeAd(context, payload, dbId, onAdLoadedOrFailed) }
            }
        }
    }

    /**
     * headline and call_to_action are required and throw JSONException when absent; description,
     * advertiser, icon and image use optString, which yields an empty string for a missing key.
     */
    private fun buildNativeAd(context: Context, payload: AdPayload, dbId: Long?): AdiveryNativeAd = with(payload.data) {
        NativeAdImpl(
            getString("headline"),
            getString("call_to_action"),
            optString("description"),
            optString("advertiser"),
            this@AdiveryAdapter,
            payload.assets.optString("icon"),
            payload.assets.optString("image"),
            payload,
            dbId,
            context,
        )
    }

    private fun loadNativeAd(context: Context, payload: AdPayload, dbId: Long?, onLoaded: (Boolean) -> Unit) {
        try {
            val ad = buildNativeAd(context, payload, dbId)
            // Extra ads share the main ad's dbId and context; a parse failure in any of them fails
            // the whole load.
            ad.extraAds = payload.extraAds?.map { buildNativeAd(context, it, dbId) }
            (payload.callback as AdiveryNativeCallback).onAdLoaded(ad)
            // The loaded flag is reported only after the callback has received the ad.
            onLoaded(true)
        } catch (e: JSONException) {
            Logger.error("Failed to parse ad object", e)
            (payload.callback as AdiveryNativeCallback).onAdLoadFailed("Internal error.")
            onLoaded(false)
        }
    }

    private class NativeAdImpl(
        private val headline: String?,
        private val callToAction: String?,
        private val description: String?,
        private val advertiser: String?,
        private val adapter: AdiveryAdapter,
        private val iconUrl: String?,
        private val imageUrl: String?,
        private val payload: AdPayload,
        private val dbId: Long?,
        private val context: Context,
    ) : AdiveryNativeAd() {
        /**
         * Getters assert non-null with !!; the values built in buildNativeAd come from getString
         * or optString.
         */
        override fun getHeadline(): String = headline!!

        override fun getCallToAction(): String = callToAction!!

        override fun getDescription(): String = description!!

        override fun getAdvertiser(): String = advertiser!!

        /**
         * Images are decoded from AssetStore on each call and come back null if loading fails.
         */
        override fun getIcon(): Drawable? = adapter.loadImage(iconUrl!!)

        override fun getIconUrl(): String = iconUrl!!

        override fun getImage(): Drawable? = adapter.loadImage(imageUrl!!)

        override fun getImageUrl(): String = imageUrl!!

        /**
         * Each call tracks an impression event, notifies the callback and stamps the row again, so
         * repeated calls repeat all three.
         */
        override fun recordImpression() {
            payload.events.track("impression")
            (payload.callback as AdiveryNativeCallback).onAdShown()
            if (dbId != null) {
                adapter.adManager.database?.update(dbId, shown = true, shownTime = System.currentTimeMillis().toString())
            } else {
                Logger.error("DB ID should not be null!")
            }
        }

        override fun recordClick() {
            payload.events.track("click")
            // Click handling runs with the context the ad was built with.
            payload.clickTracker.handle(context)
            (payload.callback as AdiveryNativeCallback).onAdClicked()
        }
    }

    override fun createNativeLoader(onAdLoadedOrFailed: (Boolean) -> Unit): NativeLoaderBase {
        return NativeLoader(onAdLoadedOrFailed)
    }
    // endregion

    // region Interstitial

    private class InterstitialAd(
        private val context: Context,
        private val adPayload: AdPayload?,
        private val dbId: Long?,
        private val adapter: AdiveryAdapter
    ) : InterstitialShowCallback() {
        override fun onShow(onDismiss: () -> Unit) {
            // The row is marked shown right after the launch call, not when the activity appears.
            AdActivity.launcher.launch(context, adPayload)
            if (dbId != null) {
                adapter.adManager.database?.update(dbId, shown = true, shownTime = System.currentTimeMillis().toString())
            } else {
                Logger.error("DB ID should not be null!")
            }
        }

    }

    private inner class InterstitialLoader : InterstitialLoaderBase() {
        override fun loadInterstitial(context: Context, params: JSONObject, callback: AdiveryInterstitialCallback, dbId: Long?) {
            AdPayload.fetch(params, callback, adManager.config!!) {
                // The payload is passed on as is, even if null.
                callback.onAdLoaded(InterstitialAd(context, it, dbId, this@AdiveryAdapter))
            }
        }
    }

    // endregion

    // region Rewarded

    override fun createInterstitialLoader(): InterstitialLoaderBase = InterstitialLoader()

    private fun launchRewardedActivity(context: Context, payload: AdPayload, callback: AdiveryRewardedCallback, dbId: Long?) {
        // The context must be an Activity; any other context throws ClassCastException here,
        // before anything is posted.
        val activity = context as Activity
        // View building is posted to the UI thread.
        UiUtils.post {
            showInActivity(context, activity, payload, callback, dbId)
        }
    }
    // endregion

    // region AppOpen

    private class AppOpenAd(
        private val context: Context,
        private val adPayload: AdPayload?,
        private val dbId: Long?,
        private val adapter: AdiveryAdapter
    ) : InterstitialShowCallback() {
        override fun onShow(onDismiss: () -> Unit) {
            // Same show flow as the interstitial: launch the ad activity, then stamp the row.
            AdActivity.launcher.launch(context, adPayload)
            if (dbId != null) {
                adapter.adManager.database?.update(dbId, shown = true, shownTime = System.currentTimeMillis().toString())
            } else {
                Logger.error("DB ID should not be null!")
            }
        }

    }

    private inner class AppOpenLoader : AppOpenLoaderBase() {
        override fun loadAppOpen(context: Context, params: JSONObject, callback: AdiveryAppOpenCallback, dbId: Long?) {
            AdPayload.fetch(params, callback, adManager.config!!) {
                Logger.info("calling on ad loaded")
                callback.onAdLoaded(AppOpenAd(context, it, dbId, this@AdiveryAdapter))
            }
        }
    }

    // endregion

    // region showInActivity

    private class ActivityShowCallback(
        private val viewHost: ActivityViewHost, private val callback: AdiveryRewardedCallback,
        private val dbId: Long?,
        private val adapter: AdiveryAdapter
    ) : ActivityCallback() {
        /**
         * Attaches the prepared view host to the activity it is given, then reports the ad as
         * shown and stamps the row.
         */
        override fun onActivity(activity: Activity) {
            viewHost.attach(activity)
            callback.onAdShown()
            if (dbId != null) {
                adapter.adManager.database?.update(dbId, shown = true, shownTime = System.currentTimeMillis().toString())
            } else {
                Logger.error("DB ID should not be null!")
            }
        }
    }

    private fun showInActivity(context: Context, activity: Activity, payload: AdPayload, callback: AdiveryRewardedCallback, dbId: Long?) {
        val container = FrameLayout(context)
        // Falls back to the non-localized label if resolving labelRes throws.
        val appName = try {
            adManager.context.getString(adManager.context.applicationInfo.labelRes)
        } catch (e: Throwable) {
            adManager.context.applicationInfo.nonLocalizedLabel.toString()
        }
        val host = ActivityViewHost(activity, container)
        // A null icon stream means no icon is set on the layout.
        val iconStream = UiUtils.loadAppIcon(appIcon)
        // Adds an sdk_version key to the payload's data before the layout is built from it.
        payload.data.put("sdk_version", "4.9.0")
        val adLayout = AdLayout(context, payload, ActivityCallbackImpl(host), appName, iconStream)
        if (iconStream != null) {
            adLayout.setAppIconRes(iconStream)
        }
        container.addView(adLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The host is attached once here, and the show callback attaches it again with the
        // activity passed to onActivity.
        host.attach()
        // The rewarded ad counts as loaded only after its view tree is fully built.
        callback.onAdLoaded(ActivityShowCallback(host, callback, dbId, this))
    }

    // endregion

    override fun createRewardedLoader(): RewardedLoaderBase {
        return RewardedLoader()
    }

    override fun createAppOpenLoader(): AppOpenLoaderBase {
        return AppOpenLoader()
    }

    private fun loadImage(path: String): Drawable? {
        return try {
            // use closes the asset stream whether or not decoding succeeds.
            AssetStore.open(path).use { stream -> Drawable.createFromStream(stream, null) }
        } catch (ex: Exception) {
            Logger.error(String.format("Failed to load image asset from path %s", path), ex)
            null
        }
    }

    private inner class RewardedLoader : RewardedLoaderBase() {
        override fun loadRewarded(context: Context, params: JSONObject, callback: AdiveryRewardedCallback, dbId: Long?) {
            AdPayload.fetch(params, callback, adManager.config!!) {
                // The payload is asserted non-null before the rewarded view is built.
                launchRewardedActivity(context, it!!, callback, dbId)
            }
        }
    }
}
