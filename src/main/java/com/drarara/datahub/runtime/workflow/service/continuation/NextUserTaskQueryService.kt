package com.drarara.datahub.runtime.workflow.service.continuation

import com.drarara.datahub.runtime.workflow.service.WorkflowEngineException

import java.math.BigInteger

/**
 * This service is used to find users allowed to start a next user task
 * after a current user task or a start event.
 *
 * Responses are <b>not</b> filtered by any user role.
 */
interface NextUserTaskQueryService {

    /**
     * Finds a next user task using the model and returns the names of the users able to claim it.
     *
     * The next user task can be not found if there's no outgoing transition link.
     * If so, an [InvalidClientRequestException] is thrown.
     *
     * @param dataLocationName the data location name
     * @param userTaskId the id of the step instance I'm connected to
     * @param transitionName the name of the transition to follow
     * @return the set of users able to claim the next user task's step
     * @throws StepInstanceNotFoundException if the user task id does not exist
     * @throws InvalidClientRequestException if the next user task is not found
     */
    @Throws(WorkflowEngineException::class)
    fun nextUserTaskCandidatesOfUserTaskId(dataLocationName: String, userTaskId: BigInteger, transitionName: String): Set<String>

    /**
     * Finds a user task connected to a start event using the model and returns the names of the users able to claim it.
     *
     * If the workflow does not exist, a [WorkflowDefinitionNotFoundException] is thrown; if the start event
     * does not exist, a [StartEventNotFoundException] is thrown. If no user task follows the start event,
     * an [InvalidClientRequestException] is thrown.
     *
     * @param dataLocationName the data location name
     * @param workflowName the name of the workflow to get parameters from
     * @param startEventName the name of the start event to get workflow parameter from
     */
    @Throws(WorkflowEngineException::class)
    fun nextUserTaskCandidatesOfStartEvent(dataLocationName: String, workflowName: String, startEventName: String): Set<String>
}
