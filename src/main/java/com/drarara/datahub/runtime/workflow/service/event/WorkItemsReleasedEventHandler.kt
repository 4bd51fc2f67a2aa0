/*
 * Wakes the work queue of a data location whenever work items there are released, so they can be
 * picked up again. It passes the event's data location name to the wakeup notifier.
 */
package com.drarara.datahub.runtime.workflow.service.event

import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemsReleasedEvent
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventSubscriber
import com.drarara.datahub.runtime.workflow.service.workqueue.WorkQueueWakeupNotifier

class WorkItemsReleasedEventHandler(
  private val workQueueWakeupNotifier: WorkQueueWakeupNotifier,
) : DomainEventSubscriber<WorkItemsReleasedEvent> {
  override fun handleEvent(event: WorkItemsReleasedEvent) {
    workQueueWakeupNotifier.notifyWorkItemQueueChanged(event.dataLocationName)
  }

  override val subscribedEventType = WorkItemsReleasedEvent::class.java
}
