/*
 * Records the creation of a user task with its workflow, task name, step instance, candidate users
 * and an assignee that may be null.
 */
package com.drarara.datahub.runtime.workflow.domain.core.usertask

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.event.DomainEvent
import com.drarara.datahub.runtime.workflow.domain.users.User

data class UserTaskCreatedEvent(
    val workflowName: String,
    val taskName: String,
    val stepInstanceId: StepInstanceId,
    val candidates: Set<User>,
    val assignee: User?
) : DomainEvent()
