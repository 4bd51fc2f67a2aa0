/*
 * Models one workflow run. The definition, id, initial step and start details are fixed, while end
 * date, status, description and urgency, start comment, initiator name and reminder date change
 * only through its methods. Each change method first refuses a killed instance. The primary
 * constructor starts a new instance in progress, and the secondary one restores a full state,
 * including status and revision. initialStepInstance builds the first StepInstance from the
 * initial step and the given workflow data.
 */
package com.drarara.datahub.runtime.workflow.domain.core

import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowData
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.users.User

import java.math.BigInteger
import java.util.Date

class WorkflowInstance(
  val workflowDefinition: WorkflowDefinition,
  val id: WorkflowInstanceId,
  val initialStep: Step,
  initiatorName: String,
  val startupApplicationName: String? = null,
  val startupBatchId: BigInteger? = null,
  val startDate: Date,
  workflowInformation: WorkflowInformation,
  commentAndAttachments: CommentAndAttachments = CommentAndAttachments.emptyCommentAndAttachments(),
  val parentRecord: WorkflowParentRecord? = null
) {

  /**
   * Accepts the state as flat fields and wraps them into WorkflowInformation and
   * CommentAndAttachments. Its body then overwrites the private-set fields that the primary
   * constructor leaves at their defaults.
   */
  constructor(
    workflowDefinition: WorkflowDefinition,
    id: WorkflowInstanceId,
    initialStep: Step,
    priority: Priority,
    dueDate: Date? = null,
    attachments: Collection<Attachment> = emptyList(),
    description: String,
    initiatorName: String,
    startupApplicationName: String? = null,
    startupBatchId: BigInteger? = null,
    startDate: Date,
    endDate: Date? = null,
    comment: String? = null,
    status: WorkflowInstanceStatus,
    parentRecord: WorkflowParentRecord? = null,
    lastDueDateReminderDate: Date? = null,
    revisionId: Long
  ) : this(
    workflowDefinition = workflowDefinition,
    id = id,
    initialStep = initialStep,
    initiatorName = initiatorName,
    startupApplicationName = startupApplicationName,
    startupBatchId = startupBatchId,
    startDate = startDate,
    workflowInformation = WorkflowInformation(
      description = description,
      urgency = Urgency(
        priority = priority,
        dueDate = dueDate
      )
    ),
    commentAndAttachments = CommentAndAttachments(
      comment = comment,
      attachments = attachments
    ),
    parentRecord = parentRecord
  ) {
    this.endDate = endDate
    this.status = status
    this.lastDueDateReminderDate = lastDueDateReminderDate
    this.revisionId = revisionId
  }

  var endDate: Date? = null
    private set

  var status: WorkflowInstanceStatus = WorkflowInstanceStatus.IN_PROGRESS
    private set

  var workflowInformation = workflowInformation
    private set

  var commentAndAttachments = commentAndAttachments
    private set

  var initiatorName = initiatorName
    private set

  var lastDueDateReminderDate: Date? = null
    private set

  /**
   * Unlike the other mutable fields, this has a public setter. It stays 0 for instances built with
   * the primary constructor.
   */
  var revisionId: Long = 0L

  /**
   * A killed instance throws IllegalStateException. An already completed one passes the check, and
   * calling this again just overwrites endDate.
   */
  fun completed(completionDate: Date) {
    requireNotKilled()

    endDate = completionDate
    status = WorkflowInstanceStatus.COMPLETED
  }

  /**
   * Copies authoredData into previousDataSet and goldenSnapshot into goldenSnapshotDataSet for a
   * step on initialStep. The result is only returned and not saved here.
   */
  fun initialStepInstance(stepInstanceId: StepInstanceId, workflowData: WorkflowData, nextTaskAssignee: User?): StepInstance {
    requireNotKilled()

    return StepInstance(
      stepInstanceId = stepInstanceId,
      workflowInstanceId = this.id,
      step = this.initialStep,
      previousDataSet = workflowData.authoredData,
      goldenSnapshotDataSet = workflowData.goldenSnapshot,
      nextTaskAssignee = nextTaskAssignee
    )
  }

  /**
   * The due date comparison uses equals, so going from null to a date, or from one date to
   * another, sets lastDueDateReminderDate back to null. A change to priority or description alone
   * keeps it.
   */
  fun changeWorkflowInformation(information: WorkflowInformation) {
    requireNotKilled()
    //Reset the duDateReminderDates
    //No need to reset if the data only change (not the dueDate).
    if (information.urgency.dueDate != workflowInformation.urgency.dueDate) {
      resetReminderDates()
    }

    workflowInformation = information
  }

  /**
   * Only the comment is replaced, and the existing attachments are kept.
   */
  fun changeStartComment(comment: String?) {
    requireNotKilled()

    commentAndAttachments = commentAndAttachments.copy(comment = comment)
  }

  fun changeInitiatorName(initiatorName: String) {
    requireNotKilled()

    this.initiatorName = initiatorName
  }

  /**
   * check throws IllegalStateException with this message when status is KILLED. Within this class,
   * status can only become KILLED through the secondary constructor.
   */
  private fun requireNotKilled() {
    check(status != WorkflowInstanceStatus.KILLED) {
      "Workflow Instance is in killed state"
    }
  }

  private fun resetReminderDates() {
    lastDueDateReminderDate = null
  }

  /**
   * Identity rests on id alone, so two objects with the same id are equal even if their status or
   * information differ. hashCode follows the same rule.
   */
  override fun equals(other: Any?): Boolean = when {
    this === other -> true
    javaClass != other?.javaClass -> false
    else -> id == (other as WorkflowInstance).id
  }

  override fun hashCode(): Int {
    return id.hashCode()
  }

  override fun toString(): String {
    return "${this.javaClass.simpleName}(id=$id, workflowDefinitionName=${workflowDefinition.name}"
  }
}
