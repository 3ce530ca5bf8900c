/*
 * Builds a FontRequestWorker from emoji2's default config for this device, or yields null.
 * InitCallback is the abstract callback type that a load reports to.
 */
package fontload

import android.content.Context
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import fontrequest.FontRequestWorker

class FontRequestLoader private constructor(val loader: FontRequestWorker) {
    companion object {
        // Null when the device has no emoji font provider.
        fun create(context: Context) =
            DefaultEmojiCompatConfig.create(context)?.let { FontRequestLoader(FontRequestWorker(it)) }
    }
}

abstract class InitCallback : EmojiCompat.MetadataRepoLoaderCallback()
