/*
 * Links a request to the controller that collects its response: a handle's session record holds a
 * label and the controller. The controller's cache gathers responses by request id. Those entries
 * reach responses only when refresh runs after changed was set.
 */
package app.tasks2

class RequestHandle(val session: Session)

class Session(val record: SessionRecord)

class SessionRecord(val controller: ResponseController) {
    var label: String? = null
}

class PendingResponse(private val requestId: String, private val response: Any?) {
    fun requestId() = requestId

    fun response() = response
}

class InfoCache {
    val entries = HashMap<String, Any>()
}

class ResponseCache(val infoCache: InfoCache)

class ResponseController(val cache: ResponseCache) {
    var changed = false

    // The responses the controller exposes, as of the last refresh that found a change.
    var responses: Map<String, Any> = emptyMap()
        private set

    fun refresh() {
        if (changed) {
            // HashMap copies the entries, so later writes stay out of responses until the next
            // refresh that finds changed set.
            responses = HashMap(cache.infoCache.entries)
            changed = false
        }
    }
}
