/*
 * Holds the item a scope prefers as current; the item may be null.
 */
package options

import frames.FrameItem

class OptionsHolder(val preferred: FrameItem?)
