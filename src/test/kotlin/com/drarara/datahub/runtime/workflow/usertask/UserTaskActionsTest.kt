/*
 * Drives the user-task actions of the instance service on the example model: claim, assign, start,
 * release, refresh candidates and complete. It checks the step instance row, the open steppers and
 * the workflow steps that follow. Each test creates its own Edit task of CustomerAuthoring through
 * UserTasks, runs the actions as a chosen user with asUser, then reads columns of that task. The
 * first group covers actions that succeed. The refusal group checks that each illegal call throws
 * the expected exception type and message and leaves the task unchanged. The tests rely on alice
 * and carol being the candidates, carol acting as workflow admin, and bob being neither.
 */
package com.drarara.datahub.runtime.workflow.usertask

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.service.AuthorizationException
import com.drarara.datahub.runtime.workflow.service.RequestNotAllowedException
import com.drarara.datahub.runtime.workflow.service.management.InvalidCompletionParamsException
import com.drarara.datahub.runtime.workflow.service.management.UserTaskNotFoundException
import com.drarara.datahub.runtime.workflow.service.management.UserTaskTransitionNotFoundException
import com.drarara.datahub.runtime.workflow.service.management.command.AssignCommand
import com.drarara.datahub.runtime.workflow.service.management.command.ClaimCommand
import com.drarara.datahub.runtime.workflow.service.management.command.CompleteCommand
import com.drarara.datahub.runtime.workflow.service.management.command.RefreshCandidatesCommand
import com.drarara.datahub.runtime.workflow.service.management.command.ReleaseCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartCommand
import com.drarara.datahub.runtime.workflow.scheduled.exampleModelWith
import com.drarara.datahub.runtime.workflow.scheduled.named
import com.drarara.datahub.runtime.workflow.support.TestHost
import com.drarara.mdm.dataui.usertask.HostInteractionComponentLifecycleHooks
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.math.BigDecimal
import java.util.Date

/**
 * One host per class means tasks of earlier tests stay in the shared schema. Every check therefore
 * goes through the id of a task created in the same test.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UserTaskActionsTest {

    // DeleteCustomer takes a due date here.
    private val test = TestHost("taskactions", exampleModelWith("CustomerAuthoring" to { workflow ->
        workflow.named("steps", "Edit").named("outgoingTransitions", "DeleteCustomer")
            .putObject("completionParamsDefinition").put("workflowDueDateParamSupported", true)
    }))
    /**
     * Every test creates its tasks and reads their step instance columns through this helper.
     */
    private val tasks = UserTasks(test)
    private val dl = test.dataLocation

    @BeforeAll
    fun start() {
        test.start()
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    /**
     * A getter, not a field, so each read returns the steppers open at that moment. They are keyed
     * by the component id that USER_TASK_COMPONENT_ID stores.
     */
    private val steppers get() = test.service<HostInteractionComponentLifecycleHooks>("interactionComponentLifecycleHooks").openSteppers()

    /** Writes a customer row into the data set of [loadColumn] (PREV_ or CURR_DATASET_LOAD_ID) of the task, as a stepper would. */
    private fun writeCustomer(task: StepInstanceId, loadColumn: String, name: String) {
        // Always writes customer 1 into whichever load the column names. The revert tests write
        // Before into the previous set and Edited into the current one, and expect only Before to
        // be current afterwards.
        test.jdbc.update("insert into SA_CUSTOMER (B_LOADID, B_CLASSNAME, CUSTOMER_ID, NAME) values (?, 'Customer', 1, ?)", tasks.column(task, loadColumn), name)
    }

    /**
     * Reads the current load id at call time, then lists the customer names stored in that load.
     */
    private fun currentCustomerNames(task: StepInstanceId): List<String> =
        test.jdbc.queryForList("select NAME from SA_CUSTOMER where B_LOADID = ?", String::class.java, tasks.column(task, "CURR_DATASET_LOAD_ID"))

    @Test
    fun `a candidate claims an unassigned task, which resets its reminder dates`() {
        val task = tasks.create()
        assertEquals(setOf("alice", "carol"), tasks.candidates(task))
        // Sets both reminder dates so the claim has something to reset; both must read null
        // afterwards.
        test.jdbc.update("update WF_STEP_INSTANCE set USER_TASK_LAST_DUE_REMIND_DATE = now(), USER_TASK_LAST_TIM_REMIND_DATE = now() where ID = ?", task.id)

        test.asUser("alice") { tasks.service.claim(ClaimCommand(dl, task)) }

        assertEquals(listOf("alice", null, null), listOf("USER_TASK_ASSIGNEE", "USER_TASK_LAST_DUE_REMIND_DATE", "USER_TASK_LAST_TIM_REMIND_DATE").map { tasks.column(task, it) })
    }

    @Test
    fun `a workflow admin assigns an unassigned task to a candidate`() {
        val task = tasks.create()

        // The admin assigns the task to another user, who must be a candidate.
        test.asUser("carol") { tasks.service.assign(AssignCommand(dl, task, "alice")) }

        assertEquals("alice", tasks.column(task, "USER_TASK_ASSIGNEE"))
    }

    @Test
    fun `starting an unassigned task claims it and opens a single-record stepper on its data set`() {
        val task = tasks.create()

        // A start by a candidate on an unassigned task also claims it, so no separate claim call
        // comes first.
        test.asUser("alice") { tasks.service.start(StartCommand(dl, task)) }

        assertEquals("alice", tasks.column(task, "USER_TASK_ASSIGNEE"))
        assertNotNull(tasks.column(task, "USER_TASK_START_DATE"))
        assertEquals("STEPPER", tasks.column(task, "USER_TASK_COMPONENT_TYPE"))
        // getValue throws if no stepper is open under the stored component id.
        val stepper = steppers.getValue(tasks.column(task, "USER_TASK_COMPONENT_ID") as String)
        assertEquals(false, stepper.multiRecord)
        // The stepper command carries the workflow, the task, the application and the data
        // location. toString makes the typed application and data location names comparable with
        // strings.
        assertEquals(listOf("CustomerAuthoring", "Edit", "CustomerApp", dl),
            listOf(stepper.command.workflowName, stepper.command.taskName, stepper.command.applicationName.toString(), stepper.command.dataLocationName.toString()))
        // Compares through toString, so the column's JDBC type and the command's load id type need
        // not match.
        assertEquals(tasks.column(task, "CURR_DATASET_LOAD_ID").toString(), stepper.command.loadId.toString())
    }

    @Test
    fun `releasing a started task closes its stepper, reverts its data set and unassigns it`() {
        val task = tasks.create()
        test.asUser("alice") { tasks.service.start(StartCommand(dl, task)) }
        // Read before release, because release clears this column.
        val componentId = tasks.column(task, "USER_TASK_COMPONENT_ID") as String
        // Gives the previous and current data sets different names so that a revert is visible.
        writeCustomer(task, "PREV_DATASET_LOAD_ID", "Before")
        writeCustomer(task, "CURR_DATASET_LOAD_ID", "Edited")

        test.asUser("alice") { tasks.service.release(ReleaseCommand(dl, task)) }

        assertEquals(listOf(null, null, null), listOf("USER_TASK_ASSIGNEE", "USER_TASK_START_DATE", "USER_TASK_COMPONENT_ID").map { tasks.column(task, it) })
        assertEquals(false, componentId in steppers)
        // Release reverted the current data set: Edited is gone and only Before remains.
        assertEquals(listOf("Before"), currentCustomerNames(task))
    }

    @Test
    fun `a workflow admin refreshes the candidates of an unassigned task`() {
        val task = tasks.create()
        // Removes alice's candidate row so the refresh has a candidate to restore.
        test.jdbc.update("delete from WF_USER_TASK_CANDIDATE where STEP_INSTANCE_ID = ? and USERNAME = 'alice'", task.id)

        test.asUser("carol") { tasks.service.refreshCandidates(RefreshCandidatesCommand(dl, task)) }

        assertEquals(setOf("alice", "carol"), tasks.candidates(task))
    }

    @Test
    fun `the assignee completes a started task and the workflow moves to the transition's target`() {
        val task = tasks.create()
        test.asUser("alice") { tasks.service.start(StartCommand(dl, task)) }
        // Kept so the test can check that completion closes this stepper.
        val componentId = tasks.column(task, "USER_TASK_COMPONENT_ID") as String

        test.asUser("alice") { tasks.service.complete(CompleteCommand(dl, task, "Submit", comment = "Looks right")) }

        assertEquals(listOf("Submit", "Looks right"), listOf(tasks.column(task, "USER_TASK_SELECTED_TRANSITION"), tasks.column(task, "USER_TASK_COMMENT")))
        assertNotNull(tasks.column(task, "USER_TASK_END_DATE"))
        assertEquals(false, componentId in steppers)
        val workflowId = tasks.column(task, "WORKFLOW_INSTANCE_ID")
        // The background executor creates the next step, so the test polls until exactly one Route
        // step exists for the workflow.
        test.await("the Route step") {
            test.jdbc.queryForObject("select count(*) from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = 'Route'", Int::class.java, workflowId) == 1
        }
    }

    @Test
    fun `completing a task keeps the workflow's due date unless the completion gives one`() {
        // Due dates of now plus 7 days and plus 8 days, in milliseconds. Both tasks start with
        // nextWeek as their workflow's due date.
        val nextWeek = Date(System.currentTimeMillis() + 7 * 86_400_000L)
        val later = Date(nextWeek.time + 86_400_000L)
        val kept = tasks.create(dueDate = nextWeek)
        val replaced = tasks.create(dueDate = nextWeek)

        test.asUser("alice") {
            // Runs all four calls inside one asUser block, so alice stays bound throughout.
            listOf(kept, replaced).forEach { tasks.service.start(StartCommand(dl, it)) }
            tasks.service.complete(CompleteCommand(dl, kept, "Submit"))
            // DeleteCustomer accepts a due date only because of the model change at the top of the
            // class. Submit passes none, so the first workflow keeps nextWeek.
            tasks.service.complete(CompleteCommand(dl, replaced, "DeleteCustomer", dueDate = later))
        }

        // Compares getTime values, so the date type returned by JDBC does not affect equality.
        assertEquals(listOf(nextWeek.time, later.time), listOf(kept, replaced).map {
            (test.jdbc.queryForObject("select DUE_DATE from WF_WORKFLOW_INSTANCE where ID = ?", Date::class.java, tasks.column(it, "WORKFLOW_INSTANCE_ID")))!!.time
        })
    }

    @Test
    fun `completing through a REVERT_DATA transition reverts the data set before the workflow ends`() {
        val task = tasks.create()
        test.asUser("alice") { tasks.service.start(StartCommand(dl, task)) }
        writeCustomer(task, "PREV_DATASET_LOAD_ID", "Before")
        writeCustomer(task, "CURR_DATASET_LOAD_ID", "Edited")

        // Cancel is a REVERT_DATA transition. The revert is checked as soon as complete returns,
        // before the test waits for the workflow.
        test.asUser("alice") { tasks.service.complete(CompleteCommand(dl, task, "Cancel")) }

        assertEquals(listOf("Before"), currentCustomerNames(task))
        val workflowId = tasks.column(task, "WORKFLOW_INSTANCE_ID")
        // Polls for COMPLETED, then counts one Cancelled step as the end the workflow reached.
        test.await("the workflow to end in Cancelled") {
            test.jdbc.queryForObject("select STATUS from WF_WORKFLOW_INSTANCE where ID = ?", String::class.java, workflowId) == "COMPLETED"
        }
        assertEquals(1, test.jdbc.queryForObject("select count(*) from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = 'Cancelled'", Int::class.java, workflowId))
    }

    // Refusals

    /** Runs [action] as [user] and checks it fails with [T], its message containing [message]. */
    private inline fun <reified T : Throwable> refused(user: String, message: String, crossinline action: () -> Unit) {
        // asUser runs inside assertThrows, so its finally unbinds the user even when the action
        // throws.
        val error = assertThrows<T> { test.asUser(user) { action() } }
        // Matches a substring of the message, and the full message is shown if the check fails.
        assertTrue(message in error.message!!, error.message)
    }

    @Test
    fun `claim and assign refuse users who are not candidates, callers who are not admins, and assigned tasks`() {
        val task = tasks.create()

        // bob is not a candidate, so his claim is refused.
        refused<RequestNotAllowedException>("bob", "User not in candidate list") { tasks.service.claim(ClaimCommand(dl, task)) }
        // alice is a candidate but not an admin, so she may not assign.
        refused<AuthorizationException>("alice", "Cannot assign") { tasks.service.assign(AssignCommand(dl, task, "alice")) }
        // Even an admin may assign only to a candidate.
        refused<RequestNotAllowedException>("carol", "cannot be assigned to 'bob'") { tasks.service.assign(AssignCommand(dl, task, "bob")) }
        test.asUser("alice") { tasks.service.claim(ClaimCommand(dl, task)) }
        // Once alice holds the task, both claim and assign are refused as already assigned.
        refused<RequestNotAllowedException>("carol", "already assigned") { tasks.service.claim(ClaimCommand(dl, task)) }
        refused<RequestNotAllowedException>("carol", "already assigned") { tasks.service.assign(AssignCommand(dl, task, "carol")) }
        // None of the refusals changed the assignee.
        assertEquals("alice", tasks.column(task, "USER_TASK_ASSIGNEE"))
    }

    @Test
    fun `only the assignee starts an assigned task, only a candidate an unassigned one, and only once`() {
        val task = tasks.create()

        refused<RequestNotAllowedException>("bob", "User not in candidate list") { tasks.service.start(StartCommand(dl, task)) }
        test.asUser("alice") { tasks.service.claim(ClaimCommand(dl, task)) }
        // An assigned task may be started only by its assignee, even when another candidate asks.
        refused<RequestNotAllowedException>("carol", "Only assignee can start") { tasks.service.start(StartCommand(dl, task)) }
        test.asUser("alice") { tasks.service.start(StartCommand(dl, task)) }
        // Counts the open steppers so the test can show that a refused second start opens none.
        val openSteppers = steppers.size
        refused<RequestNotAllowedException>("alice", "already started") { tasks.service.start(StartCommand(dl, task)) }
        assertEquals(openSteppers, steppers.size)
    }

    @Test
    fun `only the assignee or a workflow admin releases a task, and only an assigned one`() {
        val task = tasks.create()
        test.asUser("alice") { tasks.service.start(StartCommand(dl, task)) }

        // bob is neither the assignee nor an admin.
        refused<AuthorizationException>("bob", "Release non authorized") { tasks.service.release(ReleaseCommand(dl, task)) }
        // An admin may release another user's started task, which clears both the assignee and the
        // start date.
        test.asUser("carol") { tasks.service.release(ReleaseCommand(dl, task)) }
        assertEquals(listOf(null, null), listOf(tasks.column(task, "USER_TASK_ASSIGNEE"), tasks.column(task, "USER_TASK_START_DATE")))
        // A second release is refused because the task is now unassigned.
        refused<RequestNotAllowedException>("carol", "unassigned") { tasks.service.release(ReleaseCommand(dl, task)) }
    }

    @Test
    fun `only a workflow admin refreshes candidates, and only of an unassigned task`() {
        val task = tasks.create()

        refused<AuthorizationException>("alice", "not authorized") { tasks.service.refreshCandidates(RefreshCandidatesCommand(dl, task)) }
        test.asUser("alice") { tasks.service.claim(ClaimCommand(dl, task)) }
        // Even an admin cannot refresh the candidates once the task is assigned.
        refused<RequestNotAllowedException>("carol", "because it is assigned") { tasks.service.refreshCandidates(RefreshCandidatesCommand(dl, task)) }
    }

    @Test
    fun `complete refuses an unstarted task, another user, an unknown transition and invalid parameters`() {
        val task = tasks.create()
        test.asUser("alice") { tasks.service.claim(ClaimCommand(dl, task)) }
        // Complete requires a started task; a claim alone is not enough.
        refused<RequestNotAllowedException>("alice", "not started") { tasks.service.complete(CompleteCommand(dl, task, "Submit")) }
        test.asUser("alice") { tasks.service.start(StartCommand(dl, task)) }

        refused<RequestNotAllowedException>("carol", "not assigned to current user") { tasks.service.complete(CompleteCommand(dl, task, "Submit")) }
        // Approve is not a transition of Edit, and the message names it in quotes.
        refused<UserTaskTransitionNotFoundException>("alice", "'Approve'") { tasks.service.complete(CompleteCommand(dl, task, "Approve")) }
        // Submit takes neither a priority nor a due date. The message lists both problems, one per
        // line, with priority first.
        refused<InvalidCompletionParamsException>("alice", "PriorityNotSupported\nDueDateNotSupported") {
            tasks.service.complete(CompleteCommand(dl, task, "Submit", priority = "HIGH", dueDate = Date()))
        }
        // Cancel refuses a comment, whereas Submit accepted one in an earlier test.
        refused<InvalidCompletionParamsException>("alice", "CommentNotSupported") { tasks.service.complete(CompleteCommand(dl, task, "Cancel", comment = "No")) }
        // None of the refused completions wrote an end date or a transition, and the stepper
        // stayed open.
        assertEquals(listOf(null, null), listOf(tasks.column(task, "USER_TASK_END_DATE"), tasks.column(task, "USER_TASK_SELECTED_TRANSITION")))
        assertTrue(tasks.column(task, "USER_TASK_COMPONENT_ID") in steppers)
    }

    @Test
    fun `every action refuses an unknown task and a step that is not a user task`() {
        val task = tasks.create()
        // The StartNew step of the task's own workflow: a real step instance that is not a user
        // task.
        val startStep = StepInstanceId(test.jdbc.queryForObject("select ID from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = 'StartNew'",
            BigDecimal::class.java, tasks.column(task, "WORKFLOW_INSTANCE_ID")))

        // Uses an id expected to match no step instance, then the StartNew step. Each of the six
        // actions must give the same not-found error for both.
        for (id in listOf(StepInstanceId(999_999), startStep)) {
            // Each action is a separate lambda so that each one is refused on its own. They run as
            // carol, so a missing admin right cannot be the cause of the refusal.
            listOf<() -> Unit>(
                { tasks.service.claim(ClaimCommand(dl, id)) }, { tasks.service.assign(AssignCommand(dl, id, "alice")) },
                { tasks.service.start(StartCommand(dl, id)) }, { tasks.service.release(ReleaseCommand(dl, id)) },
                { tasks.service.refreshCandidates(RefreshCandidatesCommand(dl, id)) }, { tasks.service.complete(CompleteCommand(dl, id, "Submit")) }
            ).forEach { action -> refused<UserTaskNotFoundException>("carol", "UserTask not found with id") { action() } }
        }
    }
}
