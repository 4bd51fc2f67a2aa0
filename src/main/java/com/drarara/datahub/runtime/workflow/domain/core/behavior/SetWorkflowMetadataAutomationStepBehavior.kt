/*
 * Runs an automation step that sets workflow metadata. For each configured metadata kind it
 * resolves a SemQL expression against the step instance, then checks and converts the result.
 * performAutomation first loads the owning workflow instance, then resolves every expression into
 * a map. It writes that map into the instance through applyMetadataValues and saves it, then
 * updates the step's next task assignee and finally calls leave. All resolution and validation
 * happens before anything is saved, so one invalid value aborts the step with no changes written.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.Urgency
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInformation
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstance
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.behavior.SetWorkflowMetadataAutomationStepBehavior.WorkflowMetadata.*
import com.drarara.datahub.runtime.workflow.domain.semql.StepInstanceExpressionResolver
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.mdm.datahub.services.query.datamgr.SqlObject

class SetWorkflowMetadataAutomationStepBehavior(
    private val metadataSemQLExpressions: Map<WorkflowMetadata, String>,
    private val stepInstanceExpressionResolver: StepInstanceExpressionResolver,
    private val workflowInstanceRepository: WorkflowInstanceRepository,
    endStepService: EndStepService
) : AutomationStepBehavior(endStepService) {

    /**
     * An empty expression map fails construction with IllegalArgumentException, so
     * performAutomation can assume at least one key.
     */
    init {
        require(metadataSemQLExpressions.isNotEmpty()) {
            "At least one Metadata SemQL Expression is required"
        }
    }

    override fun performAutomation(stepInstance: StepInstance) {
        // The lookup runs before any expression is resolved, so a missing workflow instance fails
        // fast.
        val workflowInstance = workflowInstanceRepository.findById(stepInstance.workflowInstanceId)
            ?: throw IllegalArgumentException("WorkflowInstance not found for id ${stepInstance.workflowInstanceId}")
        val metadataValueMap = resolveWorkflowMetadataExpressions(stepInstance)
        logger.debug(
            "StepInstance '{}' with id '{}': updating workflow metadata with: {}",
            stepInstance.step.name,
            stepInstance.stepInstanceId,
            metadataValueMap.entries.joinToString { "${it.key}: '${it.value}'" }
        )
        // The workflow instance only needs saving when something other than the next task assignee changes
        if (metadataValueMap.keys != setOf(NEXT_TASK_ASSIGNEE)) {
            workflowInstanceRepository.save(applyMetadataValues(workflowInstance, metadataValueMap))
        }
        // The key being present matters, not its value: an unconfigured NEXT_TASK_ASSIGNEE falls
        // back to the current assignee, while a configured expression that resolves to null yields
        // null and clears the assignee.
        val nextTaskAssignee: User? =
            metadataValueMap.getOrDefault(NEXT_TASK_ASSIGNEE, stepInstance.nextTaskAssignee) as User?
        if (nextTaskAssignee == null) {
            stepInstance.clearNextTaskAssignee()
        } else {
            stepInstance.changeNextTaskAssignee(nextTaskAssignee)
        }
        // This is reached only when every earlier step succeeded, so any thrown exception leaves
        // the step un-left.
        leave(stepInstance)
    }

    /**
     * Expressions are resolved in the map's iteration order, and the first value that fails
     * validation throws, which discards the whole map.
     */
    private fun resolveWorkflowMetadataExpressions(stepInstance: StepInstance) =
        metadataSemQLExpressions.map {
            val workflowMetadata = it.key
            val resolvedValue =
                stepInstanceExpressionResolver.resolveExpression(it.value, stepInstance)
            workflowMetadata to checkAndCastResolvedMetadataValue(
                workflowMetadata,
                resolvedValue
            )
        }.toMap()

    private fun checkAndCastResolvedMetadataValue(
        workflowMetadata: WorkflowMetadata,
        resolvedValue: Any?
    ): Any? {
        // This is a local helper shared by the two metadata kinds whose value may not be null.
        fun checkNullOfNonNullableAttributes(workflowMetadata: WorkflowMetadata, resolvedValue: Any?) {
            require(resolvedValue != null) { "$workflowMetadata resolved value '$resolvedValue' is not valid (must not be null)" }
        }
        return when (workflowMetadata) {
            INITIATOR_NAME -> {
                checkNullOfNonNullableAttributes(workflowMetadata, resolvedValue)
                resolvedValue
            }
            DESCRIPTION -> {
                checkNullOfNonNullableAttributes(workflowMetadata, resolvedValue)
                resolvedValue
            }
            PRIORITY -> {
                // The enum name is matched case-insensitively, so a resolved "low" is checked as
                // "LOW".
                val priorityEnumName = resolvedValue.toString().uppercase()
                require(Priority.entries.any { priorityEnumName == it.name }) {
                    "$workflowMetadata resolved value '$resolvedValue' is not valid (accepted values: ${Priority.entries.joinToString { it.name }})"
                }
                Priority.valueOf(priorityEnumName)
            }
            DUE_DATE -> {
                // Accepted values are null, which clears the due date, a Date, or an SqlObject
                // whose physical value is a Date.
                require(resolvedValue == null
                        || resolvedValue is java.util.Date
                        || (resolvedValue as? SqlObject)?.physicalValue is java.util.Date) {
                    "$workflowMetadata resolved value '$resolvedValue' is not valid (must be a Date)"
                }
                when (resolvedValue) {
                    is SqlObject -> resolvedValue.physicalValue as? java.util.Date
                    else -> resolvedValue as? java.util.Date
                }
            }
            // The start comment is not validated, and null is allowed.
            START_COMMENT -> resolvedValue
            // A non-null value becomes a User built from its string form, while null stays null.
            NEXT_TASK_ASSIGNEE -> resolvedValue?.let { User(resolvedValue.toString()) }
        }
    }

    /**
     * Each field uses getOrDefault, so kinds absent from the map keep the instance's current
     * values. For example, a map holding only PRIORITY rebuilds WorkflowInformation with the old
     * description and due date.
     */
    private fun applyMetadataValues(
        instance: WorkflowInstance,
        metadataValueMap: Map<WorkflowMetadata, Any?>
    ): WorkflowInstance {
        instance.changeWorkflowInformation(
            WorkflowInformation(
                metadataValueMap.getOrDefault(DESCRIPTION, instance.workflowInformation.description)
                    .toString(),
                Urgency(
                    priority = metadataValueMap.getOrDefault(
                        PRIORITY,
                        instance.workflowInformation.urgency.priority
                    ) as Priority,
                    dueDate = metadataValueMap.getOrDefault(
                        DUE_DATE,
                        instance.workflowInformation.urgency.dueDate
                    ) as java.util.Date?
                )
            )
        )
        instance.changeInitiatorName(
            metadataValueMap.getOrDefault(INITIATOR_NAME, instance.initiatorName).toString()
        )
        // The safe call keeps a null comment null instead of turning it into the string "null".
        instance.changeStartComment(
            metadataValueMap.getOrDefault(START_COMMENT, instance.commentAndAttachments.comment)
                ?.toString()
        )
        return instance
    }

    /**
     * These values are the keys of the expression map and select the check applied to each
     * resolved value.
     */
    enum class WorkflowMetadata {
        INITIATOR_NAME,
        DESCRIPTION,
        PRIORITY,
        DUE_DATE,
        START_COMMENT,
        NEXT_TASK_ASSIGNEE
    }
}
