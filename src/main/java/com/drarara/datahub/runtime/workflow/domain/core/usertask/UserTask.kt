/*
 * UserTask tracks one user task bound to a StepInstance as it moves through assign, start and
 * complete, with stop returning a started task to not-started. Lifecycle state comes from dates,
 * not flags: a start date without an end date means started, and both dates mean completed. Each
 * mutator checks its preconditions first, then changes state, and publishes a domain event through
 * DomainEventPublisher when the candidates or assignee actually change. Changing the candidates or
 * assignee also clears both reminder dates. start, stop and complete drive the definition's
 * interaction component handler, and complete ends by calling the step behavior's leave.
 */
package com.drarara.datahub.runtime.workflow.domain.core.usertask

import com.drarara.datahub.runtime.workflow.domain.core.Attachment
import com.drarara.datahub.runtime.workflow.domain.core.CommentAndAttachments
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.behavior.UserTaskStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskDefinition
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventPublisher
import com.drarara.datahub.runtime.workflow.domain.users.User
import java.time.temporal.ChronoUnit
import java.util.Date

/**
 * cycle de vie
 *
 * assign
 * start
 * complete = transition + leave
 *
 */
class UserTask {
    val userTaskDefinition: UserTaskDefinition

    val stepInstance: StepInstance

    val createDate: Date

    /**
     * Returns a fresh copy on each read, so callers cannot change the backing set, and a value
     * read earlier keeps its old contents.
     */
    val candidates: Set<User>
        get() = mutableCandidates.toSet()

    /**
     * Changed after construction only by changeCandidates, which clears and refills it.
     */
    private val mutableCandidates: MutableSet<User>

    /**
     * Written only by complete, together with endDate.
     */
    var selectedTransition: String? = null
        private set

    var assignee: User? = null
        private set

    var startDate: Date? = null
        private set

    var endDate: Date? = null
        private set

    var interactionComponentRef: InteractionComponentRef? = null
        private set

    var commentAndAttachments: CommentAndAttachments = CommentAndAttachments.emptyCommentAndAttachments()
        private set

    /**
     * Both reminder dates go back to null through resetReminderDates whenever candidates or
     * assignee change.
     */
    var lastDueDateReminderDate: Date? = null
        private set

    var lastTimeLimitReminderDate: Date? = null
        private set

    /**
     * Rebuild constructor: copies every value as given, with no checks and no event, so a stored
     * task can be restored in any state.
     */
    constructor(
            userTaskDefinition: UserTaskDefinition,
            stepInstance: StepInstance,
            createDate: Date,
            candidates: Set<User>,
            selectedTransition: String? = null,
            // une task peut être directement assignée
            assignee: User? = null,
            startDate: Date? = null,
            endDate: Date? = null,
            interactionComponentRef: InteractionComponentRef? = null,
            comment : String? = null,
            attachments: Collection<Attachment> = emptyList(),
            lastDueDateReminderDate: Date? = null,
            lastTimeLimitReminderDate : Date? = null
    ) {
        this.userTaskDefinition = userTaskDefinition
        this.stepInstance = stepInstance
        // The back-link from the step instance to its task is set in both constructors.
        this.stepInstance.userTask = this
        this.createDate = createDate
        this.mutableCandidates = candidates.toMutableSet()
        this.assignee = assignee
        this.selectedTransition = selectedTransition
        this.startDate = startDate
        this.endDate = endDate
        this.interactionComponentRef = interactionComponentRef
        this.commentAndAttachments = CommentAndAttachments(comment, attachments)
        this.lastDueDateReminderDate = lastDueDateReminderDate
        this.lastTimeLimitReminderDate = lastTimeLimitReminderDate
    }

    /**
     * Creation constructor: validates its input and announces the new task with
     * UserTaskCreatedEvent.
     */
    constructor(
            userTaskDefinition: UserTaskDefinition,
            stepInstance: StepInstance,
            createDate: Date,
            candidates: Set<User>,
            // une task peut être directement assignée
            assignee: User? = null
    ) {
        this.userTaskDefinition = userTaskDefinition
        this.stepInstance = stepInstance
        this.stepInstance.userTask = this
        this.createDate = createDate
        this.mutableCandidates = candidates.toMutableSet()

        // The assignee check runs before the empty-candidates check, so an empty set with a
        // non-null assignee fails with IllegalArgumentException rather than
        // EmptyCandidatesException.
        if (assignee!=null) {
            require(isAssignableTo(assignee)) { "Assignee not in candidate list: $candidates" }
        }

        this.assignee = assignee

        requireNotEmptyCandidates(candidates)

        // The event is published last, only after both checks have passed.
        DomainEventPublisher.publish(UserTaskCreatedEvent(
                workflowName =  stepInstance.step.workflowDefinition.name,
                taskName =  userTaskDefinition.taskName,
                stepInstanceId =  stepInstance.stepInstanceId,
                candidates =  candidates,
                assignee =  assignee
        ))

    }

    val isKilled
        get() = stepInstance.isKilled

    fun changeInteractionComponentRef(interactionComponentRef: InteractionComponentRef?) {
        this.interactionComponentRef = interactionComponentRef
    }

    fun changeCommentAndAttachments(commentAndAttachments: CommentAndAttachments) {
        this.commentAndAttachments = commentAndAttachments
    }

    /**
     * Allowed only while no one is assigned. An empty set throws EmptyCandidatesException.
     */
    fun changeCandidates(users: Set<User>) {
        requireNotAssigned()
        requireNotEmptyCandidates(users)
        // Set equality, so passing the same users in any order publishes nothing and keeps the
        // reminder dates.
        if (this.candidates != users) {
            // The event is built before the clear. oldCandidates holds the copy returned by the
            // getter, so it keeps the previous users.
            val candidatesChangedEvent = UserTaskCandidatesChangedEvent(
                    workflowName = stepInstance.step.workflowDefinition.name,
                    taskName = userTaskDefinition.taskName,
                    stepInstanceId = stepInstance.stepInstanceId,
                    newCandidates = users,
                    oldCandidates = this.candidates
            )
            this.mutableCandidates.clear()
            this.mutableCandidates.addAll(users)
            DomainEventPublisher.publish(candidatesChangedEvent)
            // Si les candidats ont changé, les dates de derniers reminders doivent être remises à null
            resetReminderDates()
        }
    }

    fun isAssignableTo(user: User): Boolean {
        return candidates.contains(user)
    }

    fun isAssignedTo(user: User): Boolean {
        return assignee == user
    }

    /**
     * Reassignment is allowed until the task starts. Assigning the current assignee again passes
     * the checks but publishes no event and keeps the reminder dates.
     */
    fun assign(assignee: User) {
        requireNotKilled()
        requireNotCompleted()
        requireNotStarted()
        require(isAssignableTo(assignee)) { "Assignee not in candidate list: $candidates" }
        // Example: assignee A and assign(B) gives an event with newAssignee B and oldAssignee A.
        // assign(A) gives no event.
        val assignmentChangedEvent = if (this.assignee != assignee) {
            UserTaskAssignmentChangedEvent(
                    workflowName = stepInstance.step.workflowDefinition.name,
                    taskName = userTaskDefinition.taskName,
                    stepInstanceId = stepInstance.stepInstanceId,
                    newAssignee = assignee,
                    oldAssignee = this.assignee
            )
        } else {
            null
        }
        this.assignee = assignee
        if (assignmentChangedEvent != null) {
            DomainEventPublisher.publish(assignmentChangedEvent)
            // Si l'assignment a changé, les dates de derniers reminders doivent être remises à null
            resetReminderDates()
        }
    }

    /**
     * On a task with no assignee, let yields null, so nothing is published and the reminder dates
     * stay as they are.
     */
    fun unassign() {
        requireNotKilled()
        requireNotCompleted()
        requireNotStarted()
        val assignmentChangedEvent =
                this.assignee?.let {
                    UserTaskAssignmentChangedEvent(
                            workflowName = stepInstance.step.workflowDefinition.name,
                            taskName = userTaskDefinition.taskName,
                            stepInstanceId = stepInstance.stepInstanceId,
                            newAssignee = null,
                            oldAssignee = it,
                            candidates = this.candidates
                    )
                }
        this.assignee = null
        if (assignmentChangedEvent != null) {
            DomainEventPublisher.publish(assignmentChangedEvent)
            // Si la task a été unassigned, les dates de derniers reminders doivent être remises à null
            resetReminderDates()
        }
    }


    /**
     * Returns a started task to the assigned, not-started state. The assignee is kept, so start
     * can be called again.
     */
    fun stop() {
        requireNotKilled()
        requireStarted()

        this.userTaskDefinition.interactionComponentHandler.destroyInteractionComponent(this)
        this.startDate = null
        // on revient au "data set" initial
        val userStepBehavior = stepInstance.step.stepBehavior as UserTaskStepBehavior
        userStepBehavior.revertCurrentDataSet(stepInstance)
    }


    /**
     * The requireNotCompleted check must come before requireNotStarted. A completed task is not
     * "started" by isStarted, so without it the task could be restarted.
     */
    fun start(date: Date) {
        requireNotKilled()
        requireNotCompleted()
        requireAssigned()
        requireNotStarted()

        // The component is created before startDate is set, so if creation throws the task stays
        // not started.
        this.userTaskDefinition.interactionComponentHandler.createInteractionComponent(this)
        this.startDate = date

    }


    /**
     * The task must be assigned, started and accepted by the handler as completable. The component
     * is destroyed before endDate is set, and leave is called last, once the transition and end
     * date are recorded.
     */
    fun complete(transition: String, nextTaskAssignee: User? = null, completionDate: Date) {
        requireNotKilled()
        requireAssigned()
        requireStarted()
        check(this.userTaskDefinition.interactionComponentHandler.hasCompletableInteractionComponent(this)) { "Interaction component is not completable" }

        this.userTaskDefinition.interactionComponentHandler.destroyInteractionComponent(this)

        this.selectedTransition = transition
        this.endDate = completionDate

        // désignation éventuelle du next task assignee (on n'écrase que s'il n'est pas null)
        nextTaskAssignee?.let {
            // A null nextTaskAssignee leaves any next assignee already on the step instance
            // unchanged.
            this.stepInstance.changeNextTaskAssignee(user = nextTaskAssignee)
        }

        // appeler LEAVE
        stepInstance.step.stepBehavior.leave(stepInstance)
    }


    val isStarted: Boolean get() {
        return startDate != null && endDate == null
    }

    /**
     * A task with an endDate but no startDate, which only the rebuild constructor can produce,
     * counts as neither started nor completed.
     */
    val isCompleted: Boolean get() {
        return startDate != null && endDate != null
    }

    /**
     * Measured from createDate, not startDate. With a maximum of 60, a task created at 10:00 and
     * checked at 11:00 gives 60, so it returns true unless the task is completed. At 10:59:59,
     * ChronoUnit truncates to 59 and returns false. A null maximum always gives false.
     */
    fun isPassedMaxDuration(currentDate: Date): Boolean {
        return userTaskDefinition.timeLimitNotificationSettings.maxDurationMinutes?.let { maxDuration ->
            val taskDurationMinutes = ChronoUnit.MINUTES.between(createDate.toInstant(), currentDate.toInstant())
            !isCompleted && taskDurationMinutes >= maxDuration
        } ?: false
    }

    private fun resetReminderDates() {
        lastDueDateReminderDate = null
        lastTimeLimitReminderDate = null
    }

    private fun requireAssigned() {
        check(assignee != null) { "User task ${stepInstance.stepInstanceId} not assigned" }
    }

    private fun requireNotAssigned() {
        check(assignee == null) { "User task ${stepInstance.stepInstanceId} is already assigned" }
    }

    private fun requireStarted() {
        check(isStarted) { "User task ${stepInstance.stepInstanceId} not started" }
    }

    private fun requireNotStarted() {
        check(!isStarted) { "UserTask ${stepInstance.stepInstanceId} already started on '$startDate'" }
    }

    private fun requireNotCompleted() {
        check(!isCompleted) { "UserTask ${stepInstance.stepInstanceId} completed on '$endDate'" }
    }

    /**
     * Uses the name and id only to build the exception message.
     */
    private fun requireNotEmptyCandidates(candidates: Set<User>) {
        if (candidates.isEmpty()) {
            throw EmptyCandidatesException("Candidates are required for task '${userTaskDefinition.taskName}' with id '${stepInstance.stepInstanceId.id}'")
        }
    }

    /**
     * Throws IllegalStateException, the same type the check-based guards raise.
     */
    private fun requireNotKilled() {
        if (isKilled) {
            throw IllegalStateException("User task is in killed state")
        }
    }

    /**
     * Lists only identity, candidates and assignee, with no dates, transition or comments.
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}(userTaskDefinition=$userTaskDefinition, stepInstance=$stepInstance, createDate=$createDate, candidates=${candidates}, assignee=${assignee})"
    }
}
