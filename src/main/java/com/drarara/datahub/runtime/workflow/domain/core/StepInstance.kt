/*
 * Models one run of a workflow step through started and then ended with an optional transition,
 * after which nextStepInstance builds the run of the transition's target. previousDataSet is
 * fixed, while currentDataSet, goldenSnapshotDataSet and nextTaskAssignee can change and are
 * handed on to the next run. A killed instance rejects started and ended.
 */
package com.drarara.datahub.runtime.workflow.domain.core

import com.drarara.datahub.runtime.workflow.domain.core.definition.ParallelBranch
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.Transition
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.users.User
import java.util.Date

/**
 * Creates a fresh instance with no dates, no transition, revision 0 and currentDataSet equal to
 * previousDataSet.
 */
class StepInstance internal constructor(
	val stepInstanceId: StepInstanceId,
	val workflowInstanceId: WorkflowInstanceId,
	val step: Step,
	val previousDataSet: DataSetHandle,
	goldenSnapshotDataSet: DataSetHandle,
	nextTaskAssignee: User? = null,
	val parentStepInstanceId: StepInstanceId? = null,
	val parentBranchName: String? = null,
	val sequenceCounter: Int = 0,
	val isKilled: Boolean = false,
) {
  internal val branchInstancesByBranchName = mutableMapOf<String, BranchInstance>()
  /**
   * Returns a copy made by toMap, so callers cannot alter the internal map through it and do not
   * see later changes.
   */
  val branchInstances: Map<String, BranchInstance>
    get() = branchInstancesByBranchName.toMap()

  var startDate: Date? = null
    private set

  var endDate: Date? = null
    private set

  var transition: Transition? = null
    private set

  var userTask: UserTask? = null
    internal set
  var currentDataSet = previousDataSet
	  private set

  var nextTaskAssignee = nextTaskAssignee
    private set

  var goldenSnapshotDataSet: DataSetHandle = goldenSnapshotDataSet
    private set

  @Suppress("MemberVisibilityCanBePrivate")
  var revisionId: Long = 0

  /**
   * True only between started and ended; an instance not yet started is neither in progress nor
   * completed.
   */
  val isInProgress: Boolean
    get() = this.startDate != null && this.endDate == null

  val isCompleted: Boolean
    get() = this.endDate != null

  /**
   * Rebuilds an instance whose lifecycle fields are already set, without the checks in started and
   * ended.
   */
  internal constructor(
    stepInstanceId: StepInstanceId,
    workflowInstanceId: WorkflowInstanceId,
    step: Step,
    previousDataSet: DataSetHandle,
    currentDataSet: DataSetHandle,
    goldenSnapshotDataSet: DataSetHandle,
    startDate: Date? = null,
    endDate: Date? = null,
    transition: Transition? = null,
    nextTaskAssignee: User? = null,
    parentStepInstanceId: StepInstanceId? = null,
    parentBranchName: String? = null,
    sequenceCounter: Int = 0,
    isKilled: Boolean = false,
    revisionId: Long = 0
  ) : this(
    stepInstanceId = stepInstanceId,
    workflowInstanceId = workflowInstanceId,
    step = step,
    previousDataSet = previousDataSet,
    goldenSnapshotDataSet = goldenSnapshotDataSet,
    nextTaskAssignee = nextTaskAssignee,
    parentStepInstanceId = parentStepInstanceId,
    parentBranchName = parentBranchName,
    sequenceCounter = sequenceCounter,
    isKilled = isKilled
  ) {
    this.currentDataSet = currentDataSet
    this.startDate = startDate
    this.endDate = endDate
    this.transition = transition
    this.revisionId = revisionId
  }

  fun started(date: Date) {
	  requireNotKilled()
    check(startDate == null) { "cannot define started if already started" }
    startDate = date
  }

  fun ended(date: Date, transition: Transition? = null) {
	  requireNotKilled()
    // A step with outgoing transitions must end with one of them, and a step with none must end
    // with null. For example, if outgoingTransitions is empty, any non-null transition fails the
    // membership check below, while null passes and only endDate is set.
    if (step.outgoingTransitions.isNotEmpty() && transition == null) {
      throw IllegalArgumentException("a transition is required for ending this step instance")
    }
    require(!(transition != null && transition !in step.outgoingTransitions)) { "invalid transition" }
    // Transition errors are reported before these state checks, even on an unstarted instance.
    check(startDate != null) { "cannot defines ended if not yet started" }
    check(endDate == null) { "cannot define ended if already ended" }
    this.transition = transition
    this.endDate = date
  }

  fun changeCurrentDataSet(dataSet: DataSetHandle) {
	  this.currentDataSet = dataSet
  }

  /**
   * The new run's previousDataSet is this run's currentDataSet. The golden snapshot, assignee,
   * parent links and killed flag carry over, and sequenceCounter grows by one, so 2 becomes 3.
   */
  fun nextStepInstance(nextId: StepInstanceId): StepInstance {
    check(endDate != null) { "Cannot create next step instance from a step instance not yet ended" }
    checkNotNull(transition) { "No next step instance can be created since no transition has been selected" }

    // The value is copied into a local because the mutable property cannot be smart-cast to
    // non-null.
    val transition = transition!!
    val target = transition.target
    return StepInstance(
      stepInstanceId = nextId,
      workflowInstanceId = workflowInstanceId,
      step = target,
      previousDataSet = currentDataSet,
      goldenSnapshotDataSet = goldenSnapshotDataSet,
      nextTaskAssignee = nextTaskAssignee,
      parentStepInstanceId = parentStepInstanceId,
      parentBranchName = parentBranchName,
      sequenceCounter = sequenceCounter + 1,
      isKilled = isKilled)
  }

  fun clearNextTaskAssignee() {
    nextTaskAssignee = null
  }

  fun changeNextTaskAssignee(user: User) {
    nextTaskAssignee = user
  }

  fun changeGoldenSnapshotDataSet(dataSetHandle: DataSetHandle) {
    goldenSnapshotDataSet = dataSetHandle
  }

	fun createBranchInstance(branch: ParallelBranch) = BranchInstance(this, branch, branch.initialStepName)

	private fun requireNotKilled() {
		check(!isKilled) { "Step Instance is in killed state" }
	}

  /**
   * Equality and hashCode use only stepInstanceId, so two objects with the same id but different
   * state are equal.
   */
  override fun equals(other: Any?): Boolean {
	  if (this === other) return true
	  if (javaClass != other?.javaClass) return false

	  other as StepInstance

	  return stepInstanceId == other.stepInstanceId
  }

  override fun hashCode(): Int {
	  return stepInstanceId.hashCode()

  }

  override fun toString(): String {
    return this.javaClass.simpleName + "(stepInstanceId=" + stepInstanceId + ", workflowInstanceId=" + workflowInstanceId + ", step=" + step + ")"
  }

}
