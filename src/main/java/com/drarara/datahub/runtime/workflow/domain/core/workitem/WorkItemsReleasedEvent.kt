/*
 * Domain event that carries only a data location name.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.drarara.datahub.runtime.workflow.domain.event.DomainEvent

data class WorkItemsReleasedEvent(val dataLocationName: String) : DomainEvent()
