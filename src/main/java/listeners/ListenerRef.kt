/*
 * Single-method listener, usable as a lambda, told of an event by integer kind.
 */
package listeners

fun interface ListenerRef {
    fun onEvent(kind: Int)
}
