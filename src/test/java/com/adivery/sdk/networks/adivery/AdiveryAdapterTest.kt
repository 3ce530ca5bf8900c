/*
 * Tests the adapter under Robolectric through host(), which builds it as its host would: a manager
 * over server answers keyed by placement id, then the given settings, then initialize. In the
 * default policy, p1 is active and backed off for 30, while p2 is inactive and not backed off.
 * Each loader test attaches a fresh row from newRow and idles the main looper where the result is
 * posted. It then checks the callbacks, the view or the started intents, and the row's shown flag.
 * JUnit makes a new instance for each test, so changes to the ad payload stay within one test.
 */
package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import com.adivery.sdk.ActivityCallback
import com.adivery.sdk.AdManager
import com.adivery.sdk.AdNetworkEntry
import com.adivery.sdk.AdPolicyResponse
import com.adivery.sdk.AdiveryAppOpenCallback
import com.adivery.sdk.AdiveryBannerCallback
import com.adivery.sdk.AdiveryException
import com.adivery.sdk.AdiveryNativeCallback
import com.adivery.sdk.AdiveryRewardedCallback
import com.adivery.sdk.BannerSize
import com.adivery.sdk.InterstitialShowCallback
import java.io.File
import java.util.concurrent.ExecutionException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdiveryAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val policy = """{"placements":[{"placement_id":"p1","backoff":30,"active":true},{"placement_id":"p2","backoff":0,"active":false}]}"""
    /**
     * The ad has a headline, a call to action and a click url, plus one extra ad that has its own
     * headline.
     */
    private val ad = JSONObject("""{"data":{"headline":"H","call_to_action":"Go","click_url":"https://ad.example/c"},
        "extra_ads":[{"data":{"headline":"E","call_to_action":"Go"}}]}""")

    /**
     * The default server answers nothing, so any load that reaches it fails as an unknown
     * placement.
     */
    private fun host(settings: String = """{"vast_url":"v","policy":$policy}""", server: String = "{}") = AdiveryAdapter().apply {
        adManager = AdManager(app, JSONObject(server))
        this.settings = JSONObject(settings)
        initialize()
    }

    private val AdiveryAdapter.rows get() = adManager.database!!.rows

    /**
     * Adds a row with fixed values and returns its id, which is the new row count, so the first
     * row gets 1.
     */
    private fun AdiveryAdapter.newRow() = adManager.database!!.insert("0", 0, "p1", "t")

    private fun idle() = shadowOf(getMainLooper()).idle()

    @Test
    fun initializeLoadsCapsVastUrlAndPolicy() {
        val adapter = host("""{"vast_url":"v","impression_caps":[{"count":3}],"policy":$policy}""")
        assertEquals("v", adapter.vastUrl)
        // The caps array is kept as given, so the first cap's count reads back 3.
        assertEquals(3, adapter.adManager.impressionCaps!!.caps.getJSONObject(0).getInt("count"))
        assertFalse(adapter.isActive("p2"))
        // Without a policy the states are kept; without vast_url initialize stops before the policy.
        adapter.settings = JSONObject("""{"vast_url":"v"}""")
        adapter.initialize()
        adapter.settings = JSONObject("""{"policy":{"placements":[]}}""")
        assertThrows(JSONException::class.java) { adapter.initialize() }
        assertFalse(adapter.isActive("p2"))
        adapter.settings = JSONObject("""{"vast_url":"v","policy":{"placements":[]}}""")
        adapter.initialize()
        // An empty placement list replaces every state, so p2 is now unknown and counts as active.
        assertTrue(adapter.isActive("p2"))
    }

    @Test
    fun placementQueries() {
        val adapter = host()
        // p3 has no state, so it counts as active and not backed off; p1's backoff of 30 marks it
        // backed off, and p2's 0 does not.
        assertEquals(listOf(true, false, true), listOf("p1", "p2", "p3").map(adapter::isActive))
        assertEquals(listOf(true, false, false), listOf("p1", "p2", "p3").map(adapter::isBackedOff))
        adapter.resetPlacement("p1")
        // Resetting a placement that has no state must not throw.
        adapter.resetPlacement("p3")
        assertFalse(adapter.isBackedOff("p1"))
        // The id comes back unchanged, even for another network's entry.
        assertEquals("p1", adapter.mapPlacementId("p1", AdNetworkEntry("OTHER", JSONObject())))
    }

    @Test
    fun loadAdReturnsAGivenResponseAsIs() {
        val adapter = host()
        val given = AdPolicyResponse(listOf(), 200)
        assertSame(given, adapter.loadAd(app, adapter.adManager, "p1", "banner", given, 1000).get())
        // No row is made when the response is given.
        assertTrue(adapter.rows.isEmpty())
    }

    @Test
    fun loadAdParsesTheServerResponseForThisNetwork() {
        // p9's answer lists another network first, with an empty policy; only the entry named
        // after this adapter's network is applied. p8's answer has no such entry.
        val adapter = host(server = """{"p9":{"code":200,"networks":[{"name":"OTHER","extras":{"policy":{"placements":[]}}},
            {"name":"ADIVERY","extras":{"policy":{"placements":[{"placement_id":"p9","backoff":0,"active":false}]}}}]},
            "p8":{"code":204,"networks":[{"name":"OTHER"}]}}""")
        val response = adapter.loadAd(app, adapter.adManager, "p9", "native", null, 1000).get()!!
        assertEquals(1L, response.dbId)
        // p9's policy makes p9 inactive, and p2, which is absent from that policy, falls back to
        // active.
        assertEquals(listOf(false, true), listOf("p9", "p2").map(adapter::isActive))
        with(adapter.rows[0]) {
            // The row keeps the placement, the type, the server code as the string "200", and not
            // shown yet.
            assertEquals(listOf("p9", "native", "200", false), listOf(placementId, placementType, requestCode, shown))
            assertTrue(elapsedTime!!.toLong() >= 0)
        }
        // A response without this network keeps the placement states.
        assertEquals(204, adapter.loadAd(app, adapter.adManager, "p8", "native", null, 1000).get()!!.code)
        assertFalse(adapter.isActive("p9"))
    }

    @Test
    fun loadAdOfAnUnknownPlacementFailsWithTheErrorCodeInItsRow() {
        // The only answer is for p7, and its entry has no extras, so it gets empty extras with no
        // policy in them.
        val adapter = host(server = """{"p7":{"code":200,"networks":[{"name":"ADIVERY"}]}}""")
        // get wraps the load's failure in ExecutionException; "x" has no answer, so the cause
        // carries 404, and the row made before the request stores it as "404".
        val e = assertThrows(ExecutionException::class.java) { adapter.loadAd(app, adapter.adManager, "x", "banner", null, 1000).get() }
        assertEquals(404, (e.cause as AdiveryException).errorCode)
        assertEquals("404", adapter.rows[0].requestCode)
        // A failure that is not the server's (here extras without a policy) leaves the row's code unset.
        val e2 = assertThrows(ExecutionException::class.java) { adapter.loadAd(app, adapter.adManager, "p7", "banner", null, 1000).get() }
        assertTrue(e2.cause is JSONException)
        assertNull(adapter.rows[1].requestCode)
    }

    /**
     * Loads the shared ad with a fresh row and idles so the posted onAdLoaded has run, then
     * returns the container's first child. A load that never calls onAdLoaded fails here on the
     * cast.
     */
    private fun loadBanner(adapter: AdiveryAdapter, size: BannerSize): View {
        var view: View? = null
        adapter.createBannerLoader(size) {}.loadBanner(app, ad, object : AdiveryBannerCallback() {
            override fun onAdLoaded(adView: View) {
                view = adView
            }
        }, adapter.newRow())
        idle()
        return (view as ViewGroup).getChildAt(0)
    }

    @Test
    fun bannerLoaderHandsASizedAdViewToTheCallback() {
        val adapter = host()
        // Robolectric's default qualifiers are mdpi, density 1, so 300 by 250 dp gives 300 by 250
        // px.
        val adView = loadBanner(adapter, BannerSize(300, 250)) as AdLayout
        assertEquals(listOf(300, 250), listOf(adView.layoutParams.width, adView.layoutParams.height))
        assertEquals("H", adView.payload.data.getString("headline"))
        assertTrue(adapter.rows[0].shown)
    }

    @Test
    fun adaptiveBannerIsFullWidthAnd50Or90High() {
        val adapter = host()
        RuntimeEnvironment.setQualifiers("w360dp-h720dp-mdpi")
        // Width -1 takes the screen width: 360 dp at density 1 is 360 px, and this screen gets the
        // 50 dp height, which is 50 px.
        assertEquals(listOf(360, 50), loadBanner(adapter, BannerSize(-1, -2)).layoutParams.let { listOf(it.width, it.height) })
        RuntimeEnvironment.setQualifiers("w400dp-h721dp-xhdpi")
        // At density 2, 400 dp is 800 px wide, and the 90 dp height is 180 px.
        assertEquals(listOf(800, 180), loadBanner(adapter, BannerSize(-1, -2)).layoutParams.let { listOf(it.width, it.height) })
    }

    /**
     * No idle happens here, so the result is only what the loader reported before loadNative
     * returned; null means it has not reported yet.
     */
    private fun loadNative(adapter: AdiveryAdapter, params: JSONObject, callback: AdiveryNativeCallback): Boolean? {
        var loaded: Boolean? = null
        adapter.createNativeLoader { loaded = it }.loadNative(app, params, callback, adapter.newRow())
        return loaded
    }

    @Test
    fun nativeLoaderGivesTheAdAndRecordsImpressionAndClick() {
        val adapter = host()
        val icon = File.createTempFile("icon", ".png")
        // Writes a real 2 by 2 PNG so the icon decodes; the image path names a file that does not
        // exist.
        icon.outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ad.put("assets", JSONObject().put("icon", icon.path).put("image", icon.path + ".missing"))
        val events = mutableListOf<String>()
        var nativeAd: AdiveryNativeAd? = null
        val callback = object : AdiveryNativeCallback() {
            override fun onAdLoaded(ad: AdiveryNativeAd) {
                nativeAd = ad
            }
            override fun onAdShown() { events += "shown" }
            override fun onAdClicked() { events += "clicked" }
        }
        assertEquals(true, loadNative(adapter, ad, callback))
        with(nativeAd!!) {
            // The missing description and advertiser come back as empty strings, and the missing
            // image file gives null rather than a failed load.
            assertEquals(listOf("H", "Go", "", ""), listOf(getHeadline(), getCallToAction(), getDescription(), getAdvertiser()))
            assertEquals("E", extraAds!!.single().getHeadline())
            assertEquals(2, getIcon()!!.intrinsicWidth)
            assertNull(getImage())
            recordImpression()
            // Impression then click gives the events in that order, and the click starts an
            // activity whose data is the ad's click url.
            recordClick()
        }
        assertEquals(listOf("shown", "clicked"), events)
        assertTrue(adapter.rows[0].shown)
        assertEquals("https://ad.example/c", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun nativeAdWithoutAHeadlineFailsWithInternalError() {
        val adapter = host()
        val reasons = mutableListOf<String>()
        val callback = object : AdiveryNativeCallback() {
            override fun onAdLoadFailed(reason: String) { reasons += reason }
        }
        // A headline missing from the ad or from one of its extra ads fails the whole load.
        assertEquals(false, loadNative(adapter, JSONObject("""{"data":{"call_to_action":"Go"}}"""), callback))
        // The ad is copied through its JSON text so the shared payload keeps its valid extra ad;
        // only the copy gets an extra ad without a headline.
        assertEquals(false, loadNative(adapter, JSONObject(ad.toString()).put("extra_ads", JSONArray("""[{"data":{}}]""")), callback))
        assertEquals(listOf("Internal error.", "Internal error."), reasons)
    }

    @Test
    fun interstitialAndAppOpenShowLaunchTheAdActivity() {
        val adapter = host()
        val loaded = mutableListOf<InterstitialShowCallback>()
        // One callback serves both loaders, since the app-open callback type extends the
        // interstitial one.
        val callback = object : AdiveryAppOpenCallback() {
            override fun onAdLoaded(ad: InterstitialShowCallback) { loaded += ad }
        }
        adapter.createInterstitialLoader().loadInterstitial(app, ad, callback, adapter.newRow())
        adapter.createAppOpenLoader().loadAppOpen(app, ad, callback, adapter.newRow())
        loaded.forEach { it.onShow {} }
        // Each nextStartedActivity call takes the next start, so both shows are checked in turn.
        repeat(2) { assertEquals(AdActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className) }
        assertEquals(listOf(true, true), adapter.rows.map { it.shown })
    }

    @Test
    fun rewardedAdIsShownInTheGivenActivity() {
        val adapter = host()
        // Two created, resumed activities: the ad is loaded with the first one and shown in the
        // second.
        val (first, second) = List(2) { Robolectric.buildActivity(Activity::class.java).setup().get() }
        var shown: ActivityCallback? = null
        var shownCount = 0
        adapter.createRewardedLoader().loadRewarded(first, ad, object : AdiveryRewardedCallback() {
            override fun onAdLoaded(ad: ActivityCallback) { shown = ad }
            override fun onAdShown() { shownCount++ }
        }, adapter.newRow())
        idle()
        shown!!.onActivity(second)
        val content = { a: Activity -> a.findViewById<ViewGroup>(android.R.id.content)!! }
        assertEquals(0, content(first).childCount)
        // The ad sits two levels down: first the content view, then a container, then the ad
        // layout.
        val adLayout = (content(second).getChildAt(0) as ViewGroup).getChildAt(0) as AdLayout
        assertEquals("4.9.0", adLayout.payload.data.getString("sdk_version"))
        // Showing the ad once gives exactly one onAdShown.
        assertEquals(1, shownCount)
        assertTrue(adapter.rows[0].shown)
    }
}
