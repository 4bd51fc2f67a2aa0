/*
 * Records a change to a user task's candidate users, holding both the new and old sets with the
 * workflow, task and step instance they belong to.
 */
package com.drarara.datahub.runtime.workflow.domain.core.usertask

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.event.DomainEvent
import com.drarara.datahub.runtime.workflow.domain.users.User

data class UserTaskCandidatesChangedEvent(
    val workflowName: String,
    val taskName: String,
    val stepInstanceId: StepInstanceId,
    val newCandidates: Set<User>,
    val oldCandidates: Set<User>
) : DomainEvent()
