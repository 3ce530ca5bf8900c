/*
 * Process-wide executor shared by counted users, with a lock object beside it.
 */
package workers

import java.util.concurrent.ExecutorService

/**
 * The executor shared by [count] users.
 */
object WorkerPool {
    val lock = Any()
    var count = 0
    var executor: ExecutorService? = null
}
