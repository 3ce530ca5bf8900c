/*
 * Makes the sender that moves a context's cached events into a hub.
 */
package transport

import monitoring.SentryContext
import monitoring.SentryHub
import sending.FireAndForgetFactory

class TransportFactory {
    // Without a cache there is nothing to send, so no sender is made.
    fun create(hub: SentryHub, context: SentryContext) = context.cache?.let { FireAndForgetFactory(hub, it) }
}
