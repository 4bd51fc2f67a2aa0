/*
 * Dispatches domain events synchronously, in registration order, to subscribers registered on the
 * calling thread; registrations stay on that thread until clearSubscribers is called.
 */
package com.drarara.datahub.runtime.workflow.domain.event

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object DomainEventPublisher {

    /**
     * Per-thread list, so subscribers added on one thread never receive events published on
     * another.
     */
    private val subscribers = ThreadLocal.withInitial {
        mutableListOf<DomainEventSubscriber<DomainEvent>>()
    }
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    fun publish(domainEvent: DomainEvent) {
        for (eventSubscriber in subscribers.get()) {
            // Matches subtypes too, so a subscriber declared for DomainEvent receives every event.
            if (eventSubscriber.subscribedEventType.isAssignableFrom(domainEvent.javaClass)) {
                logger.debug("'${eventSubscriber.javaClass.simpleName}' to handle '${domainEvent.javaClass.simpleName}'")
                eventSubscriber.handleEvent(domainEvent)
            }
        }
    }

    fun addSubscriber(domainEventSubscriber: DomainEventSubscriber<out DomainEvent>) {
        @Suppress("UNCHECKED_CAST")
        subscribers.get().add(
            domainEventSubscriber as DomainEventSubscriber<DomainEvent>
        )
    }

    fun clearSubscribers() {
        subscribers.remove()
    }

}
