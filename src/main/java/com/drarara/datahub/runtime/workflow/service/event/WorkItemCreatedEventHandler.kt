/*
 * Wakes the work queue of a data location whenever a work item is created there, by passing the
 * event's data location name to the wakeup notifier. No transaction or filtering is involved.
 */
package com.drarara.datahub.runtime.workflow.service.event

import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemCreatedEvent
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventSubscriber
import com.drarara.datahub.runtime.workflow.service.workqueue.WorkQueueWakeupNotifier

class WorkItemCreatedEventHandler(
  private val workQueueWakeupNotifier: WorkQueueWakeupNotifier,
) : DomainEventSubscriber<WorkItemCreatedEvent> {
  override fun handleEvent(event: WorkItemCreatedEvent) {
    workQueueWakeupNotifier.notifyWorkItemQueueChanged(event.dataLocationName)
  }

  override val subscribedEventType = WorkItemCreatedEvent::class.java
}
