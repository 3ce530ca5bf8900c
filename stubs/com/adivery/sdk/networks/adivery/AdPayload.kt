// Stand-in for the ad SDK's own network helpers that the adapter uses without an import: the ad
// payload with its event and click trackers, the ad view, the ad activity and the native ad base.
package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.adivery.sdk.ActivityCallback
import com.adivery.sdk.ActivityViewHost
import com.adivery.sdk.AdiveryCallback
import java.io.InputStream
import org.json.JSONObject

// One ad: {"data": {"headline", "click_url", ...}, "assets": {"icon", "image"}, "extra_ads": [ad, ...]}.
class AdPayload(ad: JSONObject, val callback: AdiveryCallback) {
    val data: JSONObject = ad.getJSONObject("data")
    val assets: JSONObject = ad.optJSONObject("assets") ?: JSONObject()
    val extraAds = ad.optJSONArray("extra_ads")?.let { ads -> (0 until ads.length()).map { AdPayload(ads.getJSONObject(it), callback) } }
    val events = Events()
    val clickTracker = ClickTracker(data.optString("click_url"))

    class Events {
        val tracked = mutableListOf<String>()

        fun track(name: String) = tracked.add(name)
    }

    class ClickTracker(private val url: String) {
        fun handle(context: Context) = context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        fun fetch(params: JSONObject, callback: AdiveryCallback, config: JSONObject, then: (AdPayload?) -> Unit) =
            then(AdPayload(params, callback))
    }
}

// The ad drawn plainly: its headline, then the app's name and icon when given.
class AdLayout(context: Context, val payload: AdPayload, callback: ActivityCallback? = null,
               appName: String? = null, icon: InputStream? = null) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        addView(TextView(context).apply { text = payload.data.optString("headline") })
        appName?.let { addView(TextView(context).apply { text = it }) }
    }

    fun setAppIconRes(icon: InputStream) =
        addView(ImageView(context).apply { setImageDrawable(Drawable.createFromStream(icon, null)) })
}

class ActivityCallbackImpl(private val host: ActivityViewHost) : ActivityCallback() {
    override fun onActivity(activity: Activity) = host.attach(activity)
}

// The full-screen ad; it shows the payload it was launched with.
class AdActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shown?.let { setContentView(AdLayout(this, it)) }
    }

    companion object launcher {
        var shown: AdPayload? = null

        fun launch(context: Context, payload: AdPayload?) {
            shown = payload
            context.startActivity(Intent(context, AdActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

abstract class AdiveryNativeAd {
    var extraAds: List<AdiveryNativeAd>? = null

    abstract fun getHeadline(): String
    abstract fun getCallToAction(): String
    abstract fun getDescription(): String
    abstract fun getAdvertiser(): String
    abstract fun getIcon(): Drawable?
    abstract fun getIconUrl(): String
    abstract fun getImage(): Drawable?
    abstract fun getImageUrl(): String
    abstract fun recordImpression()
    abstract fun recordClick()
}
