/*
 * Handler registered with DomainEventPublisher for events of subscribedEventType or any subtype of
 * it.
 */
package com.drarara.datahub.runtime.workflow.domain.event

interface DomainEventSubscriber<T : DomainEvent> {
    val subscribedEventType: Class<T>
    fun handleEvent(event: T)
}
