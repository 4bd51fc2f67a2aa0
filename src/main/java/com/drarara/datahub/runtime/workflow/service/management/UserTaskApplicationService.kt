/*
 * Declares the write operations on a single user task: claiming, assigning, starting, releasing,
 * refreshing candidates and completing. Each operation takes its own command object and returns
 * nothing, so a rejected request can only show up as an exception.
 */
package com.drarara.datahub.runtime.workflow.service.management

import com.drarara.datahub.runtime.workflow.service.WorkflowEngineException
import com.drarara.datahub.runtime.workflow.service.management.command.AssignCommand
import com.drarara.datahub.runtime.workflow.service.management.command.ClaimCommand
import com.drarara.datahub.runtime.workflow.service.management.command.CompleteCommand
import com.drarara.datahub.runtime.workflow.service.management.command.RefreshCandidatesCommand
import com.drarara.datahub.runtime.workflow.service.management.command.ReleaseCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartCommand

interface UserTaskApplicationService {
    @Throws(WorkflowEngineException::class)
    fun claim(command: ClaimCommand)

    @Throws(WorkflowEngineException::class)
    fun assign(command: AssignCommand)

    @Throws(WorkflowEngineException::class)
    fun start(command: StartCommand)

    @Throws(WorkflowEngineException::class)
    fun release(command: ReleaseCommand)

    @Throws(WorkflowEngineException::class)
    fun refreshCandidates(command: RefreshCandidatesCommand)

    @Throws(WorkflowEngineException::class)
    fun complete(command: CompleteCommand)
}
