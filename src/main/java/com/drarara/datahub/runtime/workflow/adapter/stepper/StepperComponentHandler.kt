/*
 * Creates and releases the stepper interaction component of a user task through
 * InteractionComponentLifecycleHooks, and records the outcome on the task as an
 * InteractionComponentRef. Creation requires that the task has no ref yet. It loads the workflow
 * instance for its optional parent record and reads the data location from the thread's
 * DataLocationContextHolder. It then picks a single- or multi-record stepper from the cardinality
 * of the task's root entity in the workflow data scope. Destruction requires a STEPPER ref,
 * releases it by component id, then clears the ref, so create and destroy are meant to alternate.
 */
package com.drarara.datahub.runtime.workflow.adapter.stepper

import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope.RecordCardinality
import com.drarara.datahub.runtime.workflow.domain.core.usertask.InteractionComponentHandler
import com.drarara.datahub.runtime.workflow.domain.core.usertask.InteractionComponentRef
import com.drarara.datahub.runtime.workflow.domain.core.usertask.InteractionComponentType
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.mdm.core.domain.ApplicationName
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.dataaccess.RecordID
import com.drarara.mdm.dataui.usertask.CreateStepperCommand
import com.drarara.mdm.dataui.usertask.InteractionComponentLifecycleHooks
import com.drarara.mdm.dataui.usertask.ReleaseStepperCommand

class StepperComponentHandler(
    val interactionComponentLifecycleHooks: InteractionComponentLifecycleHooks,
    val workflowInstanceRepository: WorkflowInstanceRepository,
 ) : InteractionComponentHandler {
    override fun createInteractionComponent(userTask: UserTask) {
        // A second create without a destroy in between fails here with IllegalArgumentException
        // instead of creating another stepper.
        require(userTask.interactionComponentRef == null) {
            "interactionComponentRef must be null (Stepper already created?)"
        }

        // The instance is needed only for its parent record; a missing instance fails with
        // IllegalArgumentException.
        val workflowInstance = requireNotNull(workflowInstanceRepository.findById(userTask.stepInstance.workflowInstanceId)) {
            "workflowInstance not found for userTask $userTask"
        }

        // All three parent values are null together when the workflow instance has no parent
        // record.
        val parentEntityName = workflowInstance.parentRecord?.let { EntityName.valueOf(it.entityName) }
        val parentRecordId = workflowInstance.parentRecord?.let { RecordID.create(it.recordId) }
        val parentOneToManyRefExpression = workflowInstance.parentRecord?.oneToManyRefExpression
        // checkNotNull throws IllegalStateException when no data location is set on the current
        // thread, so creation must run with the context populated.
        val command = CreateStepperCommand(
                dataLocationName = DataLocationName.valueOf(checkNotNull(DataLocationContextHolder.getContext().dataLocationName) {"DataLocation context missing"}),
                applicationName = ApplicationName.valueOf(userTask.userTaskDefinition.relatedApplicationName),
                workflowName = userTask.stepInstance.step.workflowDefinition.name,
                taskName = userTask.userTaskDefinition.taskName,
                loadId = userTask.stepInstance.currentDataSet.loadId,
                parentEntityName = parentEntityName,
                parentRecordId = parentRecordId,
                parentOneToManyRefExpression = parentOneToManyRefExpression
        )

        val cardinality = recordCardinality(userTask)
        // The when covers both cardinalities; for example, a BASKET root entity gets a
        // multi-record stepper.
        val stepperInstanceId = when (cardinality) {
            RecordCardinality.SINGLE -> interactionComponentLifecycleHooks.createSingleRecordStepper(command)
            RecordCardinality.BASKET -> interactionComponentLifecycleHooks.createMultiRecordStepper(command)
        }
        // The id returned by the hooks is stored so that destroyInteractionComponent can release
        // the same stepper.
        userTask.changeInteractionComponentRef(
                InteractionComponentRef(
                        componentId = stepperInstanceId,
                        componentType = InteractionComponentType.STEPPER
                )
        )
    }

    override fun destroyInteractionComponent(userTask: UserTask) {
        // A missing ref fails here with IllegalArgumentException before the type check.
        requireNotNull(userTask.interactionComponentRef)
        require(userTask.interactionComponentRef!!.componentType == InteractionComponentType.STEPPER) {
            "UserTask with id '${userTask.stepInstance.stepInstanceId.id}' does not have a stepper interaction component"
        }

        interactionComponentLifecycleHooks.releaseStepper(
                ReleaseStepperCommand(userTask.interactionComponentRef!!.componentId)
        )
        // Cleared only after releaseStepper returns, so if the release throws, the ref stays set.
        userTask.changeInteractionComponentRef(null)
    }

    /**
     * Returns true for every task, whatever its state.
     */
    override fun hasCompletableInteractionComponent(userTask: UserTask) = true

    private fun recordCardinality(userTask: UserTask): RecordCardinality {
        val userTaskDefinition = userTask.userTaskDefinition
        val workflowDataScope =  userTask.stepInstance.step.workflowDefinition.dataScope
        // Throws IllegalStateException when the task's root entity name is not part of the
        // workflow's data scope.
        val rootEntity = checkNotNull(workflowDataScope.rootEntityOfName(userTaskDefinition.rootEntityName)) {
            "Unknown Root entity ${userTaskDefinition.rootEntityName} in DataScope $workflowDataScope"
        }
        // We need to know if the RootEntity that we want to start a Stepper on can hold several records or a single record.
        return rootEntity.cardinality
    }
}
