package ratelimit

import monitoring.DataCategory
import transport.TransportFactory
import java.util.concurrent.atomic.AtomicBoolean

class RateLimiter(val factory: TransportFactory? = null) {
    val closed: Any = AtomicBoolean()
    val started: Any = AtomicBoolean()
    var statusProvider: Any? = null
    var sender: Any? = null
    val limited = HashSet<DataCategory>()

    fun isActiveFor(category: DataCategory) = category in limited
}
