/*
 * Abstract base type that every event handed to DomainEventPublisher must extend.
 */
package com.drarara.datahub.runtime.workflow.domain.event

abstract class DomainEvent
