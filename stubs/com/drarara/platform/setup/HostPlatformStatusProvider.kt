// Stand-in for the platform's IPlatformStatusProvider: the platform status, starting until the host
// reports READY, and the status-change listeners, told on each change (a listener may remove itself
// while being told).
package com.drarara.platform.setup

import org.slf4j.LoggerFactory
import java.util.concurrent.CopyOnWriteArrayList

class HostPlatformStatusProvider : IPlatformStatusProvider {

    private val logger = LoggerFactory.getLogger(javaClass)

    private val listeners = CopyOnWriteArrayList<IPlatformStatusChangedListener>()

    @Volatile
    private var status: PlatformStatus = PlatformStatus.PLATFORM_STARTING

    override fun getPlatformStatus(): PlatformStatus = status

    override fun addPlatformStatusChangeListener(listener: IPlatformStatusChangedListener) {
        listeners.add(listener)
    }

    override fun removePlatformStatusChangeListener(listener: IPlatformStatusChangedListener) {
        listeners.remove(listener)
    }

    /** Moves the platform to [newStatus] and tells the listeners; nothing happens when it is already there. */
    @Synchronized
    fun setPlatformStatus(newStatus: PlatformStatus) {
        if (status == newStatus) {
            return
        }
        status = newStatus
        logger.info("Platform status: {}", newStatus)
        val event = PlatformStatusChangedEvent(newStatus)
        for (listener in listeners) {
            listener.platformStatusChanged(event)
        }
    }

    /** The listeners waiting for a status change. */
    fun listenerCount(): Int = listeners.size
}
