// Stand-in for the platform's IPlatformStatusChangedListener: callback on platform status changes.
package com.drarara.platform.setup

interface IPlatformStatusChangedListener {

    fun platformStatusChanged(pEvent: PlatformStatusChangedEvent)
}
