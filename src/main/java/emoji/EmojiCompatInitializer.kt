/*
 * Holds a Context for emoji setup and has no behavior of its own.
 */
package emoji

import android.content.Context

class EmojiCompatInitializer(val context: Context)
