/*
 * Drives the adapter as its host does, under Robolectric, and prints what each step gives instead
 * of asserting. After setup and initialize, every listed placement is queried and then loaded. The
 * first row id a load returns is passed to the banner, native, interstitial, app-open and rewarded
 * loaders of the file's ad. The main looper is idled wherever posted work must finish before
 * output is read. The manager's rows are printed last, to show what the loads recorded.
 */
package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import com.adivery.sdk.ActivityCallback
import com.adivery.sdk.AdManager
import com.adivery.sdk.AdNetworkEntry
import com.adivery.sdk.AdPolicyResponse
import com.adivery.sdk.AdiveryAppOpenCallback
import com.adivery.sdk.AdiveryBannerCallback
import com.adivery.sdk.AdiveryNativeCallback
import com.adivery.sdk.AdiveryRewardedCallback
import com.adivery.sdk.BannerSize
import com.adivery.sdk.InterstitialShowCallback
import java.io.File
import java.util.concurrent.ExecutionException
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The adapter run as its host runs it, on the input file named by -Dinput; see the README.
@RunWith(RobolectricTestRunner::class)
class AdapterExample {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call takes the next intent off Robolectric's queue of started activities, so each start
     * is read only once.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun run() {
        // The file needs the keys server, settings, placements (string ids), ad and banner (width,
        // then height); a missing key throws JSONException.
        val input = JSONObject(File(System.getProperty("input")).readText())
        val adapter = AdiveryAdapter().apply {
            adManager = AdManager(app, input.getJSONObject("server"))
            settings = input.getJSONObject("settings")
            initialize()
        }
        println("initialize: vast_url ${adapter.vastUrl}, impression caps ${adapter.adManager.impressionCaps!!.caps}")
        // placements must hold at least one id, since the given-response load below uses ids[0].
        val ids = input.getJSONArray("placements").let { ids -> List(ids.length()) { ids.getString(it) } }
        for (id in ids) {
            // The backoff is read before the reset, so the printed line shows it both before and
            // after.
            val backedOff = adapter.isBackedOff(id)
            adapter.resetPlacement(id)
            println("placement $id: isActive ${adapter.isActive(id)}, isBackedOff $backedOff, after resetPlacement " +
                "${adapter.isBackedOff(id)}, mapPlacementId ${adapter.mapPlacementId(id, AdNetworkEntry(adapter.networkName, JSONObject()))}")
        }
        val given = AdPolicyResponse(listOf(), 200)
        // The given response is compared by identity, to show that loadAd hands back that very
        // object.
        println("loadAd with a given response: returned as is ${adapter.loadAd(app, adapter.adManager, ids[0], "banner", given, 5000).get() === given}")
        // Keeps the first row id that any load returns; later loads do not replace it.
        var dbId: Long? = null
        for (id in ids) {
            val result = try {
                // get waits for the load to end; a failure arrives as ExecutionException, and its
                // cause is printed, such as the 404 for an id with no server answer.
                adapter.loadAd(app, adapter.adManager, id, "banner", null, 5000).get()
                    .also { dbId = dbId ?: it?.dbId }.let { "code ${it?.code}, row ${it?.dbId}" }
            } catch (e: ExecutionException) {
                "failed: ${e.cause}"
            }
            // One response's policy can change the states of other placements, so every id is
            // listed after each load.
            println("loadAd $id: $result; isActive now ${ids.map(adapter::isActive)}")
        }

        val ad = input.getJSONObject("ad")
        val size = input.getJSONArray("banner")
        adapter.createBannerLoader(BannerSize(size.getInt(0), size.getInt(1))) {}.loadBanner(app, ad, object : AdiveryBannerCallback() {
            override fun onAdLoaded(adView: View) {
                val view = (adView as ViewGroup).getChildAt(0)
                println("banner: ${view.javaClass.simpleName} ${view.layoutParams.width}x${view.layoutParams.height} px")
            }
        }, dbId)
        // Runs the banner's posted work, so onAdLoaded prints before the native load starts.
        shadowOf(getMainLooper()).idle()

        adapter.createNativeLoader { println("native: loaded $it") }.loadNative(app, ad, object : AdiveryNativeCallback() {
            override fun onAdLoaded(ad: AdiveryNativeAd) {
                println("native: ${listOf(ad.getHeadline(), ad.getCallToAction(), ad.getDescription(), ad.getAdvertiser())}, " +
                    "extra ads ${ad.extraAds?.map { it.getHeadline() }}, icon ${ad.getIcon()?.intrinsicWidth} px, image ${ad.getImage()}")
                ad.recordImpression()
                ad.recordClick()
            }
            override fun onAdShown() = println("native: onAdShown")
            override fun onAdClicked() = println("native: onAdClicked, opened ${started().dataString}")
            override fun onAdLoadFailed(reason: String) = println("native: failed, $reason")
        }, dbId)

        for (format in listOf("interstitial", "app-open")) {
            // One callback serves both loaders, because the app-open callback type extends the
            // interstitial one.
            val callback = object : AdiveryAppOpenCallback() {
                override fun onAdLoaded(ad: InterstitialShowCallback) {
                    ad.onShow {}
                    println("$format: onShow started ${started().component?.className}")
                }
            }
            if (format == "interstitial") adapter.createInterstitialLoader().loadInterstitial(app, ad, callback, dbId)
            else adapter.createAppOpenLoader().loadAppOpen(app, ad, callback, dbId)
        }

        // The rewarded ad needs a created, resumed activity; onActivity then adds the ad to that
        // activity's content view.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter.createRewardedLoader().loadRewarded(activity, ad, object : AdiveryRewardedCallback() {
            override fun onAdLoaded(ad: ActivityCallback) = ad.onActivity(activity)
            override fun onAdShown() = println("rewarded: onAdShown, ad views in the activity ${activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount}")
        }, dbId)
        shadowOf(getMainLooper()).idle()
        adapter.adManager.database!!.rows.forEach { println("database: $it") }
    }
}
