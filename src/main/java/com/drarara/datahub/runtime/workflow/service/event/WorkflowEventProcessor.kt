/*
 * Connects the injected subscribers to the static DomainEventPublisher. Call subscribe to register
 * them all and unsubscribe to remove them again. Both methods act on global publisher state.
 */
package com.drarara.datahub.runtime.workflow.service.event

import com.drarara.datahub.runtime.workflow.domain.event.DomainEvent
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventPublisher
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventSubscriber

class WorkflowEventProcessor(subscribers: Collection<DomainEventSubscriber<DomainEvent>>) {

  private val subscribers: Collection<DomainEventSubscriber<DomainEvent>>

  init {
    this.subscribers = subscribers
  }

  fun subscribe() {
    subscribers.forEach(DomainEventPublisher::addSubscriber)
  }

  fun unsubscribe() {
    // Clears every subscriber held by the publisher, including any that were registered elsewhere.
    DomainEventPublisher.clearSubscribers()
  }
}
