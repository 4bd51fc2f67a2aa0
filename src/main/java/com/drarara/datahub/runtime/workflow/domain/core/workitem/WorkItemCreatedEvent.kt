/*
 * Domain event that WorkItem.create publishes with the new id and data location name.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.drarara.datahub.runtime.workflow.domain.event.DomainEvent

data class WorkItemCreatedEvent(val workItemId: WorkItemId, val dataLocationName: String) : DomainEvent()
