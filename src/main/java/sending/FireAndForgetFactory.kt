/*
 * send moves every cached event into the hub, then empties the cache.
 */
package sending

import monitoring.SentryHub

class FireAndForgetFactory(private val hub: SentryHub, private val cache: MutableList<Any>) {
    fun send() {
        hub.events.addAll(cache)
        cache.clear()
    }
}
