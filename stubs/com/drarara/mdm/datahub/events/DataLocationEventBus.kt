// Stand-in for the data hub's DataLocationEventBus: notifies its listeners when the set of data
// locations changes.
package com.drarara.mdm.datahub.events

interface DataLocationEventBus {

    fun register(listener: Listener)

    interface Listener {
        fun onListChanged(event: DataLocationListChangedEvent)
    }
}
