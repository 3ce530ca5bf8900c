/*
 * ConfigStore holds a replaceable state, and ScopeContext and ProfileTracker tie it to a
 * ScopeManager. RunnableTask passes its kind to the listener when run and does nothing with a null
 * listener.
 */
package tracking

import listeners.ListenerRef
import manager.ScopeManager

class ConfigStore(var state: Any?) {
    fun currentState() = state
}

class ScopeContext(val configStore: ConfigStore, val manager: ScopeManager)

class ProfileTracker(val scopeContext: ScopeContext)

/**
 * Tells [listener] of event [kind] when it runs.
 */
class RunnableTask(private val kind: Int, private val listener: ListenerRef?) : Runnable {
    override fun run() {
        listener?.onEvent(kind)
    }
}
