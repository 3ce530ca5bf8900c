/*
 * Loads emoji metadata through a font-request config and relays the outcome. The executor is read
 * under the holder's lock and handed to the config before the loader starts. EmojiLoadCallback
 * forwards success or failure to an InitCallback and then shuts its pool down, so each pool serves
 * one load.
 */
package fontrequest

import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.emoji2.text.MetadataRepo
import fontload.InitCallback
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

open class ThreadSafeFontHolder {
    val lock = Any()
    var executor: Executor? = null
}

class FontRequestWorker(private val config: FontRequestEmojiCompatConfig) : ThreadSafeFontHolder() {
    /**
     * The executor must be set before load; the !! throws NullPointerException when it is still
     * null.
     */
    fun load(callback: EmojiCompat.MetadataRepoLoaderCallback) {
        // The font fetch and the metadata read run on the executor this holder carries.
        config.setLoadingExecutor(synchronized(lock) { executor!! })
        // The config hands its loader out only through a protected getter.
        val getter = EmojiCompat.Config::class.java.getDeclaredMethod("getMetadataRepoLoader")
        // Without this, invoking the protected getter throws IllegalAccessException.
        getter.isAccessible = true
        (getter.invoke(config) as EmojiCompat.MetadataRepoLoader).load(callback)
    }
}

class EmojiLoadCallback(
    private val callback: InitCallback,
    private val executor: ThreadPoolExecutor
) : EmojiCompat.MetadataRepoLoaderCallback() {
    override fun onLoaded(metadataRepo: MetadataRepo) {
        // The finally shuts the pool down even when the callback throws; that exception still
        // propagates to the caller.
        try {
            callback.onLoaded(metadataRepo)
        } finally {
            executor.shutdown()
        }
    }

    override fun onFailed(throwable: Throwable?) {
        try {
            callback.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
