/*
 * Declares the operations that change workflow instances: three ways to start workflows, plus
 * signalling batch completion, killing an instance and retrying a step instance. Each start method
 * takes its own command type and returns the id or ids of what it started. Every method is
 * annotated @Throws(WorkflowEngineException::class), so Java callers see that exception as
 * checked.
 */
package com.drarara.datahub.runtime.workflow.service.management

import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.WorkflowEngineException
import com.drarara.datahub.runtime.workflow.service.management.command.KillWorkflowInstanceCommand
import com.drarara.datahub.runtime.workflow.service.management.command.RetryStepInstanceCommand
import com.drarara.datahub.runtime.workflow.service.management.command.SignalBatchCompletedCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromParentCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowsFromSelectionCommand

/**
 * Service managing [WorkflowInstance] lifecycle (start, kill).
 */
interface WorkflowInstanceApplicationService {

    /**
     * Starts an workflow, with a [StartWorkflowFromParentCommand].
     */
    @Throws(WorkflowEngineException::class)
    fun startFromParent(command: StartWorkflowFromParentCommand): WorkflowInstanceId

    /**
     * Starts multiple workflows on a data selection with a [StartWorkflowsFromSelectionCommand].
     */
    @Throws(WorkflowEngineException::class)
    fun startFromSelection(command: StartWorkflowsFromSelectionCommand): Collection<WorkflowInstanceId>

    /**
     * Starts a workflow, without a parent, with a [StartWorkflowFromNothingCommand].
     */
    @Throws(WorkflowEngineException::class)
    fun startFromNothing(command: StartWorkflowFromNothingCommand): WorkflowInstanceId

    /**
     * Reports through a SignalBatchCompletedCommand that a batch has completed; unlike the start
     * methods it returns nothing, so the declared exception is the only way a caller learns of
     * failure.
     */
    @Throws(WorkflowEngineException::class)
    fun signalBatchCompleted(command: SignalBatchCompletedCommand)

    /**
     * Kills the workflow instance described by the command.
     */
    @Throws(WorkflowEngineException::class)
    fun killWorkflowInstance(command: KillWorkflowInstanceCommand)

    /**
     * Acts on one step instance rather than a whole workflow instance; the command identifies
     * which one.
     */
    @Throws(WorkflowEngineException::class)
    fun retryStepInstance(command: RetryStepInstanceCommand)

}
