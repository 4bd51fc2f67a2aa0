// Stand-in for the data hub's DataLocationEventBus: keeps the registered listeners and tells them, in
// registration order, when the host reports that the list of data locations has changed.
package com.drarara.mdm.datahub.events

import org.slf4j.LoggerFactory
import java.util.concurrent.CopyOnWriteArrayList

class HostDataLocationEventBus : DataLocationEventBus {

    private val logger = LoggerFactory.getLogger(javaClass)

    private val listeners = CopyOnWriteArrayList<DataLocationEventBus.Listener>()

    override fun register(listener: DataLocationEventBus.Listener) {
        listeners.add(listener)
    }

    /** The registered listeners, in registration order. */
    fun listeners(): List<DataLocationEventBus.Listener> = listeners.toList()

    /** Tells every listener that the list of data locations has changed; a failing listener is logged. */
    fun fireListChanged() {
        val event = DataLocationListChangedEvent()
        for (listener in listeners) {
            try {
                listener.onListChanged(event)
            } catch (e: Exception) {
                logger.error("Data location list-changed listener failed", e)
            }
        }
    }
}
