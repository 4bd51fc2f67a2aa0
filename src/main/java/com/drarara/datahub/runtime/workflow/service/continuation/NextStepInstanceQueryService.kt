package com.drarara.datahub.runtime.workflow.service.continuation

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.WorkflowEngineException
import com.drarara.datahub.runtime.workflow.service.continuation.data.StepInstanceData

import java.util.Locale
import java.util.Optional

/**
 * This service is used to find steps
 * in the same workflow instance as a given step instance,
 * or to find the first step instance of a workflow instance.
 */
interface NextStepInstanceQueryService {

    /**
     * Returns the next latest step instance following the step instances
     * with the given id.
     *
     * Finds the step instance in the given data location with the given id.
     * Then gets all step instances in the same workflow instance that have not completed yet.
     * Gets the latest of those step instances based on start date
     * and checks whether current user can view data associated to this step instance.
     *
     * If no step instance can be found, an empty optional is returned.
     * This happens also if using a role which is not allowed to view data associated to the last step instance.
     *
     * @param dataLocationName the data location name
     * @param stepInstanceId the id of the step instance to search from
     * @param languageLocale the Locale of the language used to display data associated to the step instance
     * @return an optional step instance
     */
    @Throws(WorkflowEngineException::class)
    fun latestNotCompletedStepInstanceDataAfterStepInstanceId(dataLocationName: String,
                                                              stepInstanceId: StepInstanceId,
                                                              languageLocale: Locale): Optional<StepInstanceData>

    /**
     * Returns the first step instance of a workflow instance as requested. Does not check
     * the client permissions to access this step instance.
     *
     * @param dataLocationName the data location name
     * @param workflowInstanceId the workflow id to search from
     * @param languageLocale the Locale of the language used to display data associated to the step instance
     * @return the first step instance for this workflow
     */
    @Throws(WorkflowEngineException::class)
    fun firstStepInstanceDataOfWorkflowInstanceId(dataLocationName: String,
                                                  workflowInstanceId: WorkflowInstanceId,
                                                  languageLocale: Locale): StepInstanceData
}
