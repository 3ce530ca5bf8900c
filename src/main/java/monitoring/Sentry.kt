/*
 * Error-reporting types. SentryLogger writes to the Android log under one tag at the level's
 * priority and appends the stack trace for exceptions. SentryContext carries an optional event
 * cache and a status provider. SentryHub collects sent events and may carry a RateLimiter.
 */
package monitoring

import android.util.Log
import ratelimit.RateLimiter

enum class SentryLevel(val priority: Int) { INFO(Log.INFO), ERROR(Log.ERROR) }

enum class DataCategory { All, Error }

class SentryLogger {
    fun log(level: SentryLevel, message: String) {
        Log.println(level.priority, "Sentry", message)
    }

    fun logException(level: SentryLevel, message: String, error: Throwable) {
        log(level, message + "\n" + Log.getStackTraceString(error))
    }
}

/**
 * [cache] holds the events not yet sent; it is null when caching is off.
 */
class SentryContext(val cache: MutableList<Any>?, val statusProvider: Any?) {
    val logger = SentryLogger()
}

class SentryHub(private val rateLimiter: RateLimiter? = null) {
    val events = mutableListOf<Any>()

    fun rateLimiter() = rateLimiter
}
