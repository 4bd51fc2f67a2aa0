/*
 * Collects the start-event handlers and user task definitions of one named workflow and builds
 * WorkflowInstance objects from startup parameters. Handlers are keyed by the name of their
 * initial step, task definitions by task name, and batch-completion handlers by job name. The add
 * methods reject any handler whose initial step belongs to another container. Apart from
 * batch-completion handlers, they also reject a second entry under the same key. Lookups return
 * null for an unknown key, except the batch-completion lookup, which returns an empty list.
 */
package com.drarara.datahub.runtime.workflow.domain.core.definition

import com.google.common.base.Preconditions
import com.drarara.datahub.runtime.workflow.domain.core.CommentAndAttachments
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.Urgency
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInformation
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstance
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowParentRecord
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.FromNothingStartEventHandler
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.FromParentStartEventHandler
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.FromSelectionStartEventHandler
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.OnBatchCompletionStartEventHandler
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.StartupParams
import java.math.BigInteger
import java.util.Date

class WorkflowDefinition(
        name: String,
        val dataScope: DataScope,
        val retentionPolicy: RetentionPolicy = RetentionPolicy.ForeverRetention,
        val workflowAdminRole: String? = null,
        val notificationSettings: WorkflowNotificationSettings = WorkflowNotificationSettings()
) : StepsContainer(name) {

    /**
     * Kotlin runs this block before the map initializers below, so the maps do not exist yet when
     * the inherited workflowDefinition property is set to this object.
     */
    init {
        workflowDefinition = this
    }

    /**
     * Linked maps keep handlers in the order they were registered.
     */
    private val fromSelectionStartEventHandlerByStepName = LinkedHashMap<String, FromSelectionStartEventHandler>()
    private val fromNothingStartEventHandlerByStepName = LinkedHashMap<String, FromNothingStartEventHandler>()
    private val fromParentStartEventHandlerByStepName = LinkedHashMap<String, FromParentStartEventHandler>()
    /**
     * One job name can trigger several handlers, so each job maps to a list instead of a single
     * handler.
     */
    private val onBatchCompletionStartEventHandlersByJobName = LinkedHashMap<String, MutableCollection<OnBatchCompletionStartEventHandler>>()

    private val userTaskDefinitionsByTaskName = LinkedHashMap<String, UserTaskDefinition>()

    fun createWorkflowInstance(
            id: WorkflowInstanceId,
            firstStep: Step,
            startDate: Date,
            initiator: String,
            startupApplication: String? = null,
            startupBatchId: BigInteger? = null,
            startupParams: StartupParams = StartupParams(),
            parentRecord: WorkflowParentRecord? = null
    ): WorkflowInstance {
        // The first step must belong to this definition; otherwise Guava throws
        // IllegalArgumentException with no message.
        Preconditions.checkArgument(firstStep.container == this)

        // Missing startup values are filled with defaults: a null description becomes an empty
        // string and a null priority becomes NORMAL, while a null due date stays null.
        return WorkflowInstance(
                workflowDefinition = this,
                id = id,
                initialStep = firstStep,
                initiatorName = initiator,
                startupApplicationName = startupApplication,
                startupBatchId = startupBatchId,
                startDate = startDate,
                workflowInformation = WorkflowInformation(
                        description = startupParams.description ?: "",
                        urgency = Urgency(
                                priority = startupParams.priority ?: Priority.NORMAL,
                                dueDate = startupParams.dueDate
                        )
                ),
                commentAndAttachments = CommentAndAttachments(
                        comment = startupParams.commentAndAttachments.comment,
                        attachments = startupParams.commentAndAttachments.attachments
                ),
                parentRecord = parentRecord
        )
    }

    fun addFromNothingStartEventHandler(startEventHandler: FromNothingStartEventHandler) {
        val stepName = startEventHandler.initialStep.name
        // The container check runs before the duplicate check, so a step from another container
        // fails with "Inconsistent workflow definition" even if its name is already taken.
        checkContainer(startEventHandler.initialStep)

        Preconditions.checkArgument(
                !fromNothingStartEventHandlerByStepName.containsKey(stepName),
                "Duplicate Start event FromNothing handler for step '$stepName'"
        )

        this.fromNothingStartEventHandlerByStepName[stepName] = startEventHandler;
    }

    /**
     * Returns null when no handler was registered for that step name.
     */
    fun getFromNothingStartEventHandler(name: String) = fromNothingStartEventHandlerByStepName[name]

    fun addFromSelectionStartEventHandler(startEventHandler: FromSelectionStartEventHandler) {
        val stepName = startEventHandler.initialStep.name
        checkContainer(startEventHandler.initialStep)

        // A second FromSelection handler for the same step name throws IllegalArgumentException,
        // and the first one is kept.
        Preconditions.checkArgument(
                !fromSelectionStartEventHandlerByStepName.containsKey(stepName),
                "Duplicate Start event FromSelection handler for step '$stepName'"
        )

        fromSelectionStartEventHandlerByStepName[stepName] = startEventHandler
    }

    fun getFromSelectionStartEventHandler(name: String) = fromSelectionStartEventHandlerByStepName[name]

    fun addFromParentStartEventHandler(startEventHandler: FromParentStartEventHandler) {
        val stepName = startEventHandler.initialStep.name
        checkContainer(startEventHandler.initialStep)

        Preconditions.checkArgument(
                !fromParentStartEventHandlerByStepName.containsKey(stepName),
                "Duplicate Start event FromParent handler for step '$stepName'"
        )

        fromParentStartEventHandlerByStepName[stepName] = startEventHandler
    }

    fun getFromParentStartEventHandler(name: String) = fromParentStartEventHandlerByStepName[name]

    /**
     * Task definitions carry no step, so only task-name uniqueness is enforced here, not container
     * membership.
     */
    fun addUserTaskDefinition(userTaskDefinition: UserTaskDefinition) {
        Preconditions.checkArgument(
                !userTaskDefinitionsByTaskName.containsKey(userTaskDefinition.taskName),
                "Duplicate UserTaskDefinition for user task '${userTaskDefinition.taskName}'"
        )

        userTaskDefinitionsByTaskName[userTaskDefinition.taskName] = userTaskDefinition
    }

    fun getUserTaskDefinition(userTaskName: String) = userTaskDefinitionsByTaskName[userTaskName]
    /**
     * Returns a new list on each read, in registration order, so later additions do not show up in
     * a list already obtained.
     */
    val userTaskDefinitions get() = userTaskDefinitionsByTaskName.values.toList()

    fun addOnBatchCompletionStartEventHandler(startEventHandler: OnBatchCompletionStartEventHandler) {
        checkContainer(startEventHandler.initialStep)
        // Creates the job's list on first use so the getValue call below cannot fail. For example,
        // two handlers with jobName "J" end up as a two-element list in insertion order.
        // Duplicates are not rejected.
        onBatchCompletionStartEventHandlersByJobName.putIfAbsent(startEventHandler.jobName, mutableListOf())
        onBatchCompletionStartEventHandlersByJobName.getValue(startEventHandler.jobName).add(startEventHandler)
    }

    /**
     * Returns the stored list itself when the job is known, not a copy, and an empty list
     * otherwise.
     */
    fun getOnBatchCompletionStartEventHandlers(jobName: String) =
            onBatchCompletionStartEventHandlersByJobName[jobName] ?: emptyList()

    private fun checkContainer(initialStep: Step) {
        // Throws IllegalArgumentException when the step was built for another container.
        require(this == initialStep.container) { "Inconsistent workflow definition" }
    }


    /**
     * Identity is the name alone, for objects of exactly the same class: definitions with equal
     * names but different handlers compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as WorkflowDefinition
        return name == other.name
    }

    /**
     * Hashes only the name, matching equals.
     */
    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return "${javaClass.simpleName}(name=$name)"
    }


}
