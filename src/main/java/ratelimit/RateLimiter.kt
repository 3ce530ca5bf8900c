/*
 * Holds a sender's closed and started flags, its status provider, its sender and the limited data
 * categories. isActiveFor only tests membership, so limiting Error leaves All inactive.
 */
package ratelimit

import monitoring.DataCategory
import sending.FireAndForgetFactory
import transport.TransportFactory
import java.util.concurrent.atomic.AtomicBoolean

class RateLimiter(val factory: TransportFactory? = null) {
    val closed = AtomicBoolean()
    val started = AtomicBoolean()
    var statusProvider: Any? = null
    var sender: FireAndForgetFactory? = null
    val limited = HashSet<DataCategory>()

    fun isActiveFor(category: DataCategory) = category in limited
}
