/*
 * Immutable domain event published by UserTask when its assignee changes, carrying the workflow,
 * task and step instance it concerns.
 */
package com.drarara.datahub.runtime.workflow.domain.core.usertask

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.event.DomainEvent
import com.drarara.datahub.runtime.workflow.domain.users.User

/**
 * A null newAssignee marks an unassign. Only that path fills candidates, and assign leaves it
 * empty.
 */
data class UserTaskAssignmentChangedEvent(
        val workflowName: String,
        val taskName: String,
        val stepInstanceId: StepInstanceId,
        val newAssignee: User? = null,
        val oldAssignee: User? = null,
        val candidates:Set<User> = setOf()
) : DomainEvent()
