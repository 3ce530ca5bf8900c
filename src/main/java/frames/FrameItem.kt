/*
 * A marker type with no state; items compare by identity.
 */
package frames

class FrameItem
