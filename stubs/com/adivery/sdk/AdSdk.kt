// Stand-in for the ad SDK that hosts network adapters: the adapter base, the manager with its
// database, the ad server (AdLoader), futures, placement state and the publisher's callbacks.
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.adivery.sdk.networks.adivery.AdiveryNativeAd
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

abstract class AdResponse(val networkName: String, className: String) {
    lateinit var settings: JSONObject
    lateinit var adManager: AdManager
    // Path of the app icon file shown on full-screen ads.
    var appIcon: String? = null

    abstract fun setLogging(enabled: Boolean)
    abstract fun initialize()
    abstract fun isActive(placementId: String): Boolean
    abstract fun isBackedOff(placementId: String): Boolean
    abstract fun resetPlacement(placementId: String)
    abstract fun mapPlacementId(placementId: String, network: AdNetworkEntry): String?
    abstract fun loadAd(context: Context, adivery: AdManager, placementId: String, placementType: String,
                        placementData: AdPolicyResponse?, timeout: Int): AdFuture<AdPolicyResponse?>
    abstract fun createBannerLoader(bannerSize: BannerSize, onAdLoadedOrFailed: (Boolean) -> Unit): BannerLoaderBase
    abstract fun createNativeLoader(onAdLoadedOrFailed: (Boolean) -> Unit): NativeLoaderBase
    abstract fun createInterstitialLoader(): InterstitialLoaderBase
    abstract fun createRewardedLoader(): RewardedLoaderBase
    abstract fun createAppOpenLoader(): AppOpenLoaderBase
}

// server: the ad server's answers by placement id, each {"code": n, "networks": [{"name", "extras"}]}.
class AdManager(val context: Context, val server: JSONObject) {
    var config: JSONObject? = JSONObject()
    var database: AdDatabase? = AdDatabase()
    var impressionCaps: ImpressionCaps? = ImpressionCaps()
}

class ImpressionCaps {
    var caps = JSONArray()

    fun load(caps: JSONArray) {
        this.caps = caps
    }
}

data class AdRow(val time: String, val requestId: Int, val placementId: String, val placementType: String,
                 var shown: Boolean = false, var shownTime: String? = null,
                 var elapsedTime: String? = null, var requestCode: String? = null)

// The request table, in memory: a row's id is its position plus one.
class AdDatabase {
    val rows = mutableListOf<AdRow>()

    @Synchronized
    fun insert(time: String, requestId: Int, placementId: String, placementType: String): Long {
        rows.add(AdRow(time, requestId, placementId, placementType))
        return rows.size.toLong()
    }

    @Synchronized
    fun update(id: Long, shown: Boolean? = null, shownTime: String? = null, elapsedTime: String? = null, requestCode: String? = null) {
        with(rows[id.toInt() - 1]) {
            shown?.let { this.shown = it }
            shownTime?.let { this.shownTime = it }
            elapsedTime?.let { this.elapsedTime = it }
            requestCode?.let { this.requestCode = it }
        }
    }
}

class AdNetworkEntry(val networkName: String, val extras: JSONObject)

class AdPolicyResponse(val networks: List<AdNetworkEntry?>, val code: Int, var dbId: Long? = null)

class AdiveryException(val errorCode: Int, message: String) : Exception(message)

object AdLoader {
    const val UNKNOWN_PLACEMENT = 404

    // Stands in for the ad server: answers from the manager's server answers, on another thread.
    fun fetch(context: Context, manager: AdManager, placementId: String, placementType: String, timeout: Int): AdFuture<AdPolicyResponse?> =
        AdFuture.supplyAsync {
            val answer = manager.server.optJSONObject(placementId)
                ?: throw AdiveryException(UNKNOWN_PLACEMENT, "Unknown placement $placementId")
            val networks = answer.getJSONArray("networks")
            val entries = (0 until networks.length()).map { networks.getJSONObject(it) }
                .map { AdNetworkEntry(it.getString("name"), it.optJSONObject("extras") ?: JSONObject()) }
            AdPolicyResponse(entries, answer.getInt("code"))
        }
}

class AdFuture<T>(val future: CompletableFuture<T>) {
    fun <R> thenApply(block: (T) -> R) = AdFuture(future.thenApply(block))

    fun exceptionally(block: (Throwable) -> T) = AdFuture(future.exceptionally(block))

    fun get(): T = future.get()

    companion object {
        fun <T> supplyAsync(block: () -> T) = AdFuture(CompletableFuture.supplyAsync(block))
    }
}

class PlacementState(val placementId: String, var backoff: Int, val active: Boolean) {
    val isBackedOff get() = backoff > 0

    fun resetBackoff() {
        backoff = 0
    }
}

// Width and height in dp; -1 width is the screen width and -2 height the adaptive height.
data class BannerSize(val width: Int, val height: Int)

object RequestIds {
    private val last = AtomicInteger()

    fun next() = last.incrementAndGet()
}

object AssetStore {
    // Ad assets are files already downloaded to the device.
    fun open(path: String): InputStream = FileInputStream(path)
}

object UiUtils {
    fun post(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

    fun toPx(dp: Int, context: Context) = dp * context.resources.displayMetrics.density

    fun loadAppIcon(path: String?): InputStream? = path?.let(AssetStore::open)
}

object Logger {
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun info(message: String) = log(Log.INFO, message)

    fun warn(message: String) = log(Log.WARN, message)

    fun error(message: String, e: Throwable? = null) = log(Log.ERROR, message + (e?.let { ": $it" } ?: ""))

    private fun log(priority: Int, message: String) {
        if (enabled) Log.println(priority, "AdSdk", message)
    }
}

// Puts the ad's container on an activity, taking it off the one it was on.
class ActivityViewHost(private val activity: Activity, private val container: ViewGroup) {
    fun attach(target: Activity = activity) {
        (container.parent as? ViewGroup)?.removeView(container)
        target.addContentView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}

abstract class ActivityCallback {
    abstract fun onActivity(activity: Activity)
}

abstract class InterstitialShowCallback {
    abstract fun onShow(onDismiss: () -> Unit)
}

abstract class BannerLoaderBase {
    abstract fun loadBanner(context: Context, params: JSONObject, callback: AdiveryBannerCallback, dbId: Long?)
}

abstract class NativeLoaderBase {
    abstract fun loadNative(context: Context, params: JSONObject, callback: AdiveryNativeCallback, dbId: Long?)
}

abstract class InterstitialLoaderBase {
    abstract fun loadInterstitial(context: Context, params: JSONObject, callback: AdiveryInterstitialCallback, dbId: Long?)
}

abstract class AppOpenLoaderBase {
    abstract fun loadAppOpen(context: Context, params: JSONObject, callback: AdiveryAppOpenCallback, dbId: Long?)
}

abstract class RewardedLoaderBase {
    abstract fun loadRewarded(context: Context, params: JSONObject, callback: AdiveryRewardedCallback, dbId: Long?)
}

// The callbacks a publisher implements; each overrides what it needs.
open class AdiveryCallback {
    open fun onAdLoadFailed(reason: String) {}
    open fun onAdShown() {}
    open fun onAdClicked() {}
}

open class AdiveryBannerCallback : AdiveryCallback() {
    open fun onAdLoaded(adView: View) {}
}

open class AdiveryNativeCallback : AdiveryCallback() {
    open fun onAdLoaded(ad: AdiveryNativeAd) {}
}

open class AdiveryInterstitialCallback : AdiveryCallback() {
    open fun onAdLoaded(ad: InterstitialShowCallback) {}
}

open class AdiveryAppOpenCallback : AdiveryInterstitialCallback()

open class AdiveryRewardedCallback : AdiveryCallback() {
    open fun onAdLoaded(ad: ActivityCallback) {}
}
