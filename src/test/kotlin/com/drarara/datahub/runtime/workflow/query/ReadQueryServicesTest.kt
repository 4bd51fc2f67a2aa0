/*
 * Integration tests for the read side of the workflow runtime: query, reporting, history,
 * attachment, continuation, definition and SemQL model services. runWorkflows drives eight
 * instances into distinct states through the application services, polls the database over JDBC
 * until the engine has caught up, and then inserts customer rows into the open Edit tasks' data
 * sets. The nested classes then call the services as alice, bob or carol and check what each user
 * sees. All nested classes share one outer instance and one running host, so they read the same
 * eight instance ids. None of them calls a command service.
 */
package com.drarara.datahub.runtime.workflow.query

import com.drarara.commons.sql.meta.DBType
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType
import com.drarara.datahub.runtime.workflow.service.*
import com.drarara.datahub.runtime.workflow.service.attachment.AttachmentContentQueryService
import com.drarara.datahub.runtime.workflow.service.continuation.*
import com.drarara.datahub.runtime.workflow.service.definition.WorkflowDefinitionQueryService
import com.drarara.datahub.runtime.workflow.service.definition.data.StartEventType
import com.drarara.datahub.runtime.workflow.service.history.HistoryQueryService
import com.drarara.datahub.runtime.workflow.service.history.data.*
import com.drarara.datahub.runtime.workflow.service.history.data.AutomationHistoryEntryData.AutomationType
import com.drarara.datahub.runtime.workflow.service.management.*
import com.drarara.datahub.runtime.workflow.service.management.command.*
import com.drarara.datahub.runtime.workflow.service.management.criteria.UserTaskCriteria
import com.drarara.datahub.runtime.workflow.service.management.criteria.WorkflowInstanceCriteria
import com.drarara.datahub.runtime.workflow.service.management.criteria.WorkflowInstanceCriteria.SortableProperty
import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import com.drarara.datahub.runtime.workflow.service.management.data.UserTaskStatus
import com.drarara.datahub.runtime.workflow.service.management.data.WorkflowExtendedStatus
import com.drarara.datahub.runtime.workflow.service.semql.SemQLModelApplicationService
import com.drarara.datahub.runtime.workflow.service.semql.data.WorkflowSemQLModelData
import com.drarara.datahub.runtime.workflow.service.tasklist.InvalidUserTaskCardinalityException
import com.drarara.datahub.runtime.workflow.service.tasklist.TaskListQueryService
import com.drarara.datahub.runtime.workflow.service.tasklist.TaskListReportingService
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.CustomDataCriteria
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.DataPageCriteria
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.DataPageCriteria.SortCriterion.UserTaskSortCriterion
import com.drarara.datahub.runtime.workflow.service.tasklist.data.UserTaskReportData
import com.drarara.datahub.runtime.workflow.support.TestHost
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataAuthoringWorkflow
import com.drarara.platform.language.semql.model.model.SemQLRelationship
import com.drarara.platform.language.semql.model.model.SemQLView
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.math.BigInteger
import java.nio.file.Files
import java.time.Duration
import java.util.Locale

/**
 * The read side on runs of the example model (its start event and Submit transition also accept
 * attachments here, and Edit has a "Handover" transition back to itself), all started by alice:
 * [done] went through the parallel block to the end; [failed] stopped on its Audit step, whose
 * procedure was dropped; [review] waits on bob's Approve task; [teamTodo] and [teamTodo2] have an
 * unassigned Edit task, [todo] a claimed one and [inProgress] a started one; [killed] was killed by
 * carol (workflow and data admin). bob is only a candidate in [done] and [review].
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReadQueryServicesTest {

    /**
     * The property initializer calls patchedExampleModel while the test instance is built. The
     * host's CustomerHub model setting therefore points at the patched copy before start() runs.
     */
    private val test = TestHost("readqueries", mapOf("datalocation.CustomerHub.model" to patchedExampleModel()))
    /**
     * This is a getter, so each use asks the host for its data location. Every use here comes
     * after test.start() in runWorkflows.
     */
    private val dl get() = test.dataLocation
    private val en = Locale.ENGLISH
    /**
     * The not-found tests use this as a workflow instance id, a step instance id and a raw step id
     * that none of the runs created.
     */
    private val unknown = BigInteger.valueOf(999_999)

    private lateinit var done: WorkflowInstanceId
    private lateinit var failed: WorkflowInstanceId
    private lateinit var review: WorkflowInstanceId
    private lateinit var teamTodo: WorkflowInstanceId
    private lateinit var teamTodo2: WorkflowInstanceId
    private lateinit var todo: WorkflowInstanceId
    private lateinit var inProgress: WorkflowInstanceId
    private lateinit var killed: WorkflowInstanceId

    /**
     * The steps below run in a required order. done must complete before the procedure is dropped,
     * so only later runs can fail on Audit. Each task is awaited before a command uses it, because
     * the engine creates tasks on its own after each call.
     */
    @BeforeAll
    fun runWorkflows() {
        test.start()
        val instances = test.service<WorkflowInstanceApplicationService>("workflowInstanceApplicationService")
        val tasks = test.service<UserTaskApplicationService>("userTaskApplicationService")
        // Every instance is started by alice from the StartNew event of CustomerApp. listOfNotNull
        // turns an absent attachment into an empty list instead of a list holding null.
        fun start(description: String, priority: String, comment: String? = null, attachment: AttachmentData? = null) =
            test.asUser("alice") {
                instances.startFromNothing(StartWorkflowFromNothingCommand(dl, "CustomerApp", "CustomerAuthoring", "StartNew", description,
                    en, priority, comment = comment, attachments = listOfNotNull(attachment)))
            }
        // The same user first starts the task and then completes it with the named transition,
        // optionally adding a comment and one attachment.
        fun complete(user: String, task: StepInstanceId, transition: String, comment: String? = null, attachment: AttachmentData? = null) =
            test.asUser(user) {
                tasks.start(StartCommand(dl, task))
                tasks.complete(CompleteCommand(dl, task, transition, comment = comment, attachments = listOfNotNull(attachment)))
            }

        // done carries a start comment and note.txt, then an Edit comment and scan.pdf. The
        // History and Attachments tests assert on these values, and bob's approval makes him a
        // participant of done.
        done = start("Customer one", "HIGH", "please review", AttachmentData("note.txt", "hello".toByteArray()))
        complete("alice", awaitTask(done, "Edit"), "Submit", "looks good", AttachmentData("scan.pdf", "%PDF-1.4\n%%EOF\n".toByteArray()))
        complete("bob", awaitTask(done, "Approve"), "Approve")
        // The procedure is dropped next, so this poll must see COMPLETED first. Otherwise done's
        // own Audit step could fail as well.
        test.await("the first workflow to complete") {
            test.jdbc.queryForObject("select STATUS from WF_WORKFLOW_INSTANCE where ID = ?", String::class.java, done.id) == "COMPLETED"
        }

        // Dropping CUSTOMER_AUDIT makes the Audit step of any later instance that reaches it fail.
        // The Continuation test shows that failed stays on that step with an error.
        test.jdbc.execute("drop procedure CUSTOMER_AUDIT")
        failed = start("Customer five", "LOW")
        complete("alice", awaitTask(failed, "Edit"), "Submit")
        // review is submitted but never approved. It therefore waits in the Review parallel block
        // on bob's Approve task.
        review = start("Customer two", "HIGH")
        complete("alice", awaitTask(review, "Edit"), "Submit")
        // The memo attachment on this start is the one the Attachments tests look up through
        // WORKFLOW_INSTANCE_ID.
        teamTodo = start("Customer three", "NORMAL", attachment = AttachmentData("memo.txt", "memo".toByteArray()))
        // CRITICAL ranks above review's HIGH. In the priority-sorted tests teamTodo2 therefore
        // comes first and teamTodo, at NORMAL, comes third.
        teamTodo2 = start("Customer eight", "CRITICAL")
        todo = start("Customer four", "NORMAL")
        inProgress = start("Customer six", "NORMAL")
        killed = start("Customer seven", "NORMAL")
        test.asUser("alice") { tasks.claim(ClaimCommand(dl, awaitTask(todo, "Edit"))) }
        test.asUser("alice") { tasks.start(StartCommand(dl, awaitTask(inProgress, "Edit"))) }
        // The Edit task of killed is created before carol kills the instance. The user task search
        // can therefore find one task in KILLED status.
        awaitTask(killed, "Edit")
        test.asUser("carol") { instances.killWorkflowInstance(KillWorkflowInstanceCommand(dl, killed)) }
        // These waits make sure the tasks exist before any test queries them, since step() would
        // otherwise find no row.
        awaitTask(review, "Approve")
        awaitTask(teamTodo2, "Edit")
        // Exactly one WF_ERROR row for failed means its Audit failure has been recorded before the
        // history and status tests read it.
        test.await("the Audit step to fail") {
            test.jdbc.queryForObject("select count(*) from WF_ERROR where WORKFLOW_INSTANCE_ID = ?", Int::class.java, failed.id) == 1
        }
        // Records authored in the tasks' current data sets, as a stepper would write them.
        addCustomers(teamTodo, "Ann")
        // Zoe and Ann are the names the task list test expects in the record column, in priority
        // order. The four rows for inProgress give the record summary four records, of which three
        // are previewed.
        addCustomers(teamTodo2, "Zoe")
        addCustomers(inProgress, "Bea", "Cy", "Di", "Ed")
    }

    /**
     * Shuts the host down once after all nested tests, matching the single start in runWorkflows.
     */
    @AfterAll
    fun stop() {
        test.stop()
    }

    @Nested
    inner class WorkflowInstances {
        /**
         * The bean is looked up by name on every access through the host.
         */
        private val service get() = test.service<WorkflowInstanceQueryService>("workflowInstanceQueryService")
        /**
         * Builds the criteria by applying the caller's lambda to a fresh builder, then runs the
         * search as the given user in English.
         */
        private fun search(user: String, criteria: WorkflowInstanceCriteria.Builder.() -> Unit) = test.asUser(user) {
            service.workflowInstancesDataOfCriteria(WorkflowInstanceCriteria.Builder().apply(criteria).build(), dl, en)
        }
        /**
         * The limit of 100 is applied after the caller's criteria, so every matching instance of
         * these eight runs fits in one page. The result is turned into a set, so order is not
         * checked.
         */
        private fun ids(user: String, criteria: WorkflowInstanceCriteria.Builder.() -> Unit) =
            search(user) { criteria(); limit(100) }.elements.map { it.workflowInstanceId }.toSet()

        @Test
        fun `in-progress instances sorted by priority, paged and counted, with their current step`() {
            // The same lambda feeds both the paged search and the count, so both use one filter
            // and only the page is limited. Sorting is by priority descending with the instance id
            // as a tiebreak.
            val criteria: WorkflowInstanceCriteria.Builder.() -> Unit = {
                statusIn(WorkflowExtendedStatus.IN_PROGRESS)
                orderBy(SortableProperty.PRIORITY, ascending = false).orderBy(SortableProperty.WORKFLOW_INSTANCE_ID)
            }
            val page = search("alice") { criteria(); limit(3) }
            val count = test.asUser("alice") { service.countWorkflowInstancesOfCriteria(WorkflowInstanceCriteria.Builder().apply(criteria).build(), dl) }

            assertEquals(listOf(teamTodo2, review, teamTodo), page.elements.map { it.workflowInstanceId })
            assertTrue(page.hasMore)
            // Five matches against a page of three gives hasMore. The count ignores the limit.
            assertEquals(5L, count)
            val (_, second, third) = page.elements
            // For review the current root step is the Review parallel block itself, not the
            // Approve task inside its branch.
            assertEquals(listOf("Review", "PARALLEL_BLOCK"), second.currentRootStepInfoData!!.let { listOf(it.stepName, it.stepType) })
            assertEquals("Edit the customer", third.currentRootStepInfoData!!.stepLabel)
            assertEquals("Customer three" to "alice", third.description to third.initiatorName)
        }

        @Test
        fun `the extended status tells completed, killed and failed instances apart`() {
            // Each of the three statuses matches exactly one instance. failed only matches
            // IN_PROGRESS_WITH_ERRORS, not IN_PROGRESS.
            assertEquals(setOf(done), ids("alice") { statusIn(WorkflowExtendedStatus.COMPLETED) })
            assertEquals(setOf(killed), ids("alice") { statusIn(WorkflowExtendedStatus.KILLED) })
            assertEquals(setOf(failed), ids("alice") { statusIn(WorkflowExtendedStatus.IN_PROGRESS_WITH_ERRORS) })
            assertEquals(WorkflowExtendedStatus.IN_PROGRESS_WITH_ERRORS, test.asUser("alice") { service.workflowInstanceDataOfId(failed, dl, en) }.status)
        }

        @Test
        fun `criteria on an open step, its assignee and the description`() {
            assertEquals(setOf(review), ids("alice") { workflowCurrentStepIn("Approve") })
            // Only the claimed and the started Edit tasks have alice as assignee. The unassigned
            // team tasks do not.
            assertEquals(setOf(todo, inProgress), ids("alice") { workflowCurrentStepAssigneeIn("alice") })
            // The upper-case pattern matches "Customer three", so the description filter here
            // ignores case.
            assertEquals(setOf(teamTodo), ids("alice") { workflowDescriptionLike("THREE") })
        }

        @Test
        fun `the full tree of an instance holds its steps, branches, user tasks and errors`() {
            val tree = test.asUser("alice") { service.fullWorkflowInstanceDataOfId(done, dl, en) }
            val failedTree = test.asUser("alice") { service.fullWorkflowInstanceDataOfId(failed, dl, en) }

            // Only top-level steps appear, in order. Approve and the notification steps are nested
            // under the Review block's branches.
            assertEquals(listOf("StartNew", "Edit", "Route", "Review", "Save", "Describe", "Audit", "Done"), tree.stepInstancesData.map { it.stepName })
            val edit = tree.stepInstancesData[1]
            assertEquals(listOf("Edit the customer", "Submit"), listOf(edit.stepLabel, edit.transitionName))
            // Index 1 is Edit in the list above. Its candidates are alice and carol, with bob not
            // among them.
            assertEquals(setOf("alice", "carol"), edit.userTaskData!!.candidates)
            // Index 3 is the Review parallel block, whose branches hold their own step instances.
            val branches = tree.stepInstancesData[3].branchInstancesData
            assertEquals(listOf("Approval", "Notification"), branches.map { it.branchName })
            val approve = branches[0].stepInstancesData.single { it.stepName == "Approve" }
            assertEquals("bob", approve.userTaskData!!.assignee)
            assertEquals(listOf("NotificationStart", "Notify", "NotificationEnd"), branches[1].stepInstancesData.map { it.stepName })
            val audit = failedTree.stepInstancesData.single { it.stepName == "Audit" }
            // The failed Audit step carries its error, typed as a failed work item handler.
            assertEquals("FAILED_WORK_ITEM_HANDLER", audit.errorData!!.type)
        }

        @Test
        fun `users see the instances they take part in, admins all of them`() {
            // bob takes part only in done and review. Filtering on alice as initiator does not
            // widen what he sees.
            assertEquals(setOf(done, review), ids("bob") {})
            assertEquals(setOf(done, review), ids("bob") { initiatorName("alice") })
            // carol administers all eight instances. alice, who initiated them all, administers
            // none.
            assertEquals(setOf(done, failed, review, teamTodo, teamTodo2, todo, inProgress, killed), ids("carol") { administeredWorkflows() })
            assertEquals(emptySet<WorkflowInstanceId>(), ids("alice") { administeredWorkflows() })
            // bob is refused teamTodo both in the full tree and in the single view, rather than
            // getting an empty result.
            assertThrows<AuthorizationException> { test.asUser("bob") { service.fullWorkflowInstanceDataOfId(teamTodo, dl, en) } }
            assertThrows<AuthorizationException> { test.asUser("bob") { service.workflowInstanceDataOfId(teamTodo, dl, en) } }
        }

        @Test
        fun `an unknown instance is not found`() {
            test.asUser("carol") {
                // Even carol, who administers all instances, gets not-found for an id no run
                // created.
                assertThrows<WorkflowInstanceNotFoundException> { service.workflowInstanceDataOfId(WorkflowInstanceId(unknown), dl, en) }
                assertThrows<WorkflowInstanceNotFoundException> { service.fullWorkflowInstanceDataOfId(WorkflowInstanceId(unknown), dl, en) }
            }
        }
    }

    @Nested
    inner class UserTasks {
        private val service get() = test.service<UserTaskQueryService>("userTaskQueryService")

        @Test
        fun `open Edit tasks by status, sorted and counted`() {
            // The criteria select open Edit tasks in the three open statuses and sort them by step
            // instance id.
            val criteria = UserTaskCriteria.Builder().workflowName("CustomerAuthoring").stepName("Edit")
                .statusIn(UserTaskStatus.UNASSIGNED, UserTaskStatus.ASSIGNED, UserTaskStatus.STARTED)
                .orderBy(UserTaskCriteria.PropertySort(UserTaskCriteria.SortableProperty.STEP_INSTANCE_ID)).build()

            val page = test.asUser("alice") { service.userTasksDataOfCriteria(criteria, dl, en) }
            val count = test.asUser("alice") { service.countUserTasksDataOfCriteria(criteria, dl) }
            val killedTasks = test.asUser("alice") {
                service.userTasksDataOfCriteria(UserTaskCriteria.Builder().statusIn(UserTaskStatus.KILLED).build(), dl, en)
            }

            assertEquals(listOf(teamTodo, teamTodo2, todo, inProgress), page.elements.map { it.workflowInfoData.workflowInstanceId })
            assertEquals(listOf(UserTaskStatus.UNASSIGNED, UserTaskStatus.UNASSIGNED, UserTaskStatus.ASSIGNED, UserTaskStatus.STARTED),
                page.elements.map { it.status })
            assertEquals(4L, count)
            assertEquals(setOf("alice", "carol"), page.elements[0].candidates)
            // killed is the only instance with a task in KILLED status.
            assertEquals(listOf(killed to UserTaskStatus.KILLED), killedTasks.elements.map { it.workflowInfoData.workflowInstanceId to it.status })
        }

        @Test
        fun `the tasks of the instances started in an application`() {
            fun criteria(application: String) = UserTaskCriteria.Builder().workflowName("CustomerAuthoring").stepName("Edit")
                .statusIn(UserTaskStatus.UNASSIGNED, UserTaskStatus.ASSIGNED, UserTaskStatus.STARTED).startupApplicationName(application).build()

            test.asUser("alice") {
                // These criteria have no sort order, so the ids are sorted here before comparing.
                assertEquals(listOf(teamTodo, teamTodo2, todo, inProgress), service.userTasksDataOfCriteria(criteria("CustomerApp"), dl, en)
                    .elements.map { it.workflowInfoData.workflowInstanceId }.sortedBy { it.id })
                // An application that started no instance yields an empty page and a zero count,
                // not an error.
                assertEquals(emptyList<Any>(), service.userTasksDataOfCriteria(criteria("BillingApp"), dl, en).elements)
                assertEquals(0L, service.countUserTasksDataOfCriteria(criteria("BillingApp"), dl))
            }
        }

        @Test
        fun `one task in a parallel branch`() {
            // step() picks the latest Approve step instance of review, which is the one bob is
            // assigned to.
            val approve = test.asUser("bob") { service.userTaskDataOfId(step(review, "Approve"), dl, en) }

            // Approve sits in the Approval branch and reports the priority of its instance, which
            // is review's HIGH.
            assertEquals(listOf("Approve", "bob", UserTaskStatus.ASSIGNED, "Approval", "HIGH"),
                listOf(approve.stepName, approve.assignee, approve.status, approve.branchInfoData!!.branchName, approve.workflowInfoData.priority))
        }

        @Test
        fun `the record summary shows the display cards of the task's current records`() {
            // inProgress got four customer rows in its Edit data set. The count covers all four,
            // while the preview holds three.
            val summary = test.asUser("alice") { service.userTaskRootEntityRecordSummaryOfStepInstanceId(step(inProgress, "Edit"), dl, en) }

            assertEquals(4, summary.recordCount)
            assertEquals(3, summary.preview.size)
            // Each card's secondary text is the email that addCustomers derives from the name, so
            // it equals the lower-cased primary text plus the domain.
            summary.preview.forEach { assertEquals(it.primaryText!!.lowercase() + "@example.com", it.secondaryText) }
        }

        @Test
        fun `a task is only shown to participants and admins`() {
            // Without a status filter, bob sees the Edit tasks of done and review, both completed
            // by alice. These are the only instances he takes part in.
            val bobsEditTasks = test.asUser("bob") {
                service.userTasksDataOfCriteria(UserTaskCriteria.Builder().stepName("Edit").build(), dl, en)
            }
            val editOfTeamTodo = step(teamTodo, "Edit")

            assertEquals(setOf(done, review),
                bobsEditTasks.elements.map { it.workflowInfoData.workflowInstanceId }.toSet())
            test.asUser("bob") {
                assertThrows<AuthorizationException> { service.userTaskDataOfId(editOfTeamTodo, dl, en) }
                assertThrows<AuthorizationException> { service.userTaskRootEntityRecordSummaryOfStepInstanceId(editOfTeamTodo, dl, en) }
            }
            // carol, as admin, gets the same task that bob is refused.
            assertEquals(UserTaskStatus.UNASSIGNED, test.asUser("carol") { service.userTaskDataOfId(editOfTeamTodo, dl, en) }.status)
        }

        @Test
        fun `an unknown task is not found`() {
            test.asUser("carol") {
                // Both the task view and its record summary report not-found for an unknown id.
                assertThrows<UserTaskNotFoundException> { service.userTaskDataOfId(StepInstanceId(unknown), dl, en) }
                assertThrows<UserTaskNotFoundException> { service.userTaskRootEntityRecordSummaryOfStepInstanceId(StepInstanceId(unknown), dl, en) }
            }
        }
    }

    @Nested
    inner class TaskLists {
        private val service get() = test.service<TaskListQueryService>("taskListQueryService")
        private val reports get() = test.service<TaskListReportingService>("taskListReportingService")
        /**
         * Sorts by workflow priority descending with one task per page. Copying with offset 1
         * fetches the next task.
         */
        private val byPriority = DataPageCriteria(listOf(UserTaskSortCriterion(DataPageCriteria.SortableProperty.WORKFLOW_PRIORITY, false)), limit = 1)
        /**
         * The record column is given as a path through the task's current data set to the
         * customer's Name.
         */
        private val nameColumn = "CurrentDataSet.Customer.Name"
        /**
         * Asks the task list to add the value of that column to each task's custom data.
         */
        private val name = CustomDataCriteria(setOf(nameColumn))
        /**
         * No sort criteria and no limit are given here.
         */
        private val anyOrder = DataPageCriteria(emptyList())

        @Test
        fun `a user's team to-do, to-do and in-progress Edit tasks, with a record column, sorted and paged`() {
            // The four result pages are destructured in the order listed: two team to-do pages,
            // then the to-do and in-progress pages.
            val (first, second, todos, started) = test.asUser("alice") {
                listOf(
                    service.teamTodoUserTasksDataOfTaskDefinition("Edit", "CustomerAuthoring", dl, byPriority, name),
                    service.teamTodoUserTasksDataOfTaskDefinition("Edit", "CustomerAuthoring", dl, byPriority.copy(offset = 1), name),
                    service.todoUserTasksDataOfTaskDefinition("Edit", "CustomerAuthoring", dl, anyOrder, null),
                    service.inProgressUserTasksDataOfTaskDefinition("Edit", "CustomerAuthoring", dl, anyOrder, null)
                )
            }

            // Worked example: the unassigned Edit tasks are teamTodo2 (CRITICAL, Zoe) and teamTodo
            // (NORMAL, Ann). Page 1 holds Zoe's task with more to come, and page 2 at offset 1
            // holds Ann's task with nothing after it.
            assertEquals(listOf(teamTodo2.id to "Zoe"), first.elements.map { it.workflowInstanceId to it.userTaskCustomData[nameColumn] })
            assertTrue(first.hasMore)
            assertEquals(listOf(teamTodo.id to "Ann"), second.elements.map { it.workflowInstanceId to it.userTaskCustomData[nameColumn] })
            assertFalse(second.hasMore)
            assertEquals("Customer three", second.elements[0].workflowDescription)
            // The to-do list holds the claimed task and the in-progress list holds the started
            // one, each for alice.
            assertEquals(listOf(todo.id), todos.elements.map { it.workflowInstanceId })
            assertEquals(listOf(inProgress.id), started.elements.map { it.workflowInstanceId })
        }

        @Test
        fun `a user only lists the tasks they are a candidate of`() {
            test.asUser("bob") {
                // bob is no candidate of Edit, so his team list is empty. His assigned Approve
                // task in review does appear in his to-do list.
                assertEquals(0, service.teamTodoUserTasksDataOfTaskDefinition("Edit", "CustomerAuthoring", dl, anyOrder, null).elements.size)
                assertEquals(listOf(review.id),
                    service.todoUserTasksDataOfTaskDefinition("Approve", "CustomerAuthoring", dl, anyOrder, null).elements.map { it.workflowInstanceId })
            }
        }

        @Test
        fun `record columns need a single-record task of a known definition`() {
            test.asUser("alice") {
                assertThrows<InvalidUserTaskCardinalityException> {
                    // The Check task of CustomerReview works on the to-many Customers data set, as
                    // the SemQL model test shows, so a per-task record column is refused.
                    service.teamTodoUserTasksDataOfTaskDefinition("Check", "CustomerReview", dl, anyOrder, CustomDataCriteria(setOf("CurrentDataSet.Customers.Name")))
                }
                // An unknown task name in a known workflow and an unknown workflow are reported as
                // different exceptions.
                assertThrows<UserTaskNotFoundException> { service.teamTodoUserTasksDataOfTaskDefinition("Nope", "CustomerAuthoring", dl, anyOrder, name) }
                assertThrows<WorkflowDefinitionNotFoundException> { service.teamTodoUserTasksDataOfTaskDefinition("Edit", "Nope", dl, anyOrder, name) }
            }
        }

        @Test
        fun `task counters per application and per task definition`() {
            // This is the expected report row for Edit. Each assertion copies it with its own
            // instance count.
            val edit = UserTaskReportData("CustomerApp", "CustomerAuthoring", "Customer authoring", "Edit", "Edit the customer", null, 0)
            test.asUser("alice") {
                // Worked example for alice: the two unassigned Edit tasks give a team count of 2,
                // the claimed one a to-do count of 1 and the started one an in-progress count of
                // 1.
                assertEquals(listOf(edit.copy(instanceCount = 2)), reports.teamTodoUserTaskReportsDataOfApplication("CustomerApp", dl, en))
                assertEquals(listOf(edit.copy(instanceCount = 1)), reports.todoUserTaskReportsDataOfApplication("CustomerApp", dl, en))
                assertEquals(listOf(edit.copy(instanceCount = 1)), reports.inProgressUserTaskReportsDataOfApplication("CustomerApp", dl, en))
                // The total of 4 equals the four open Edit tasks listed above. An application with
                // no instances counts zero instead of failing.
                assertEquals(4L, reports.countAllInProgressUserTasksOfApplication("CustomerApp", dl))
                assertEquals(0L, reports.countAllInProgressUserTasksOfApplication("OtherApp", dl))
                assertEquals(edit.copy(instanceCount = 2), reports.teamTodoUserTaskReportOfTaskDefinition("Edit", "CustomerAuthoring", dl, en))
            }
            test.asUser("bob") {
                // bob has no team tasks, so no report row is produced at all, rather than a row
                // with zero.
                assertEquals(emptyList<UserTaskReportData>(), reports.teamTodoUserTaskReportsDataOfApplication("CustomerApp", dl, en))
                // bob's single to-do Approve task is counted by its task definition.
                assertEquals(1L, reports.todoUserTaskReportDataOfTaskDefinition("Approve", "CustomerAuthoring", dl, en).instanceCount)
            }
        }

        @Test
        fun `counters of an unknown definition are not found`() {
            test.asUser("alice") {
                // A missing workflow and a missing task definition raise different not-found
                // exceptions.
                assertThrows<WorkflowDefinitionNotFoundException> { reports.todoUserTaskReportDataOfTaskDefinition("Edit", "Nope", dl, en) }
                assertThrows<UserTaskDefinitionNotFoundException> { reports.inProgressUserTaskReportDataOfTaskDefinition("Nope", "CustomerAuthoring", dl, en) }
            }
        }
    }

    @Nested
    inner class History {
        private val service get() = test.service<HistoryQueryService>("historyQueryService")

        @Test
        fun `the history of an instance, newest first, without the steps that simply went through`() {
            // The service takes the raw id value, not the WorkflowInstanceId wrapper.
            val history = test.asUser("alice") { service.historyOfWorkflowInstanceId(done.id, dl, en) }
            val failedHistory = test.asUser("alice") { service.historyOfWorkflowInstanceId(failed.id, dl, en) }

            // For done only three entries remain, newest first: the Review block, Edit and the
            // start. Route, Save, Describe, Audit and Done do not appear.
            val (review, edit, start) = history
            assertEquals(3, history.size)
            // Each branch label joins the block label and the branch label.
            assertEquals(setOf("Review - Approval", "Review - Notification"), (review as ParallelBlockHistoryEntryData).branches.map { it.branchLabel }.toSet())
            edit as UserTaskHistoryEntryData
            assertEquals(listOf("Edit the customer", "alice", "looks good", "Submit"), listOf(edit.entryLabel, edit.assignee, edit.comment, edit.transitionLabel))
            // The MIME types are checked per file: application/pdf for the .pdf and text/plain for
            // the .txt.
            assertEquals(listOf("scan.pdf" to "application/pdf"), edit.attachments.map { it.fileName to it.mimeType })
            start as WorkflowStartHistoryEntryData
            assertEquals(listOf("please review", "note.txt", "text/plain"), listOf(start.comment, start.attachments.single().fileName, start.attachments.single().mimeType))
            // The failed automation stays; the start entry goes, as alice also did the first task and left no comment.
            val audit = failedHistory[0] as AutomationHistoryEntryData
            assertEquals(listOf("Audit", AutomationType.CALL_DATABASE_PROCEDURE, true), listOf(audit.entryLabel, audit.automationType, audit.hasError))
            assertEquals(listOf("Edit the customer"), failedHistory.drop(1).map { it.entryLabel })
        }

        @Test
        fun `the history before a user task in a branch, and the history of a branch`() {
            // Both histories are read as bob, who is a candidate in done.
            val beforeApprove = test.asUser("bob") { service.historyOfUserTaskId(step(done, "Approve").id, dl, en) }
            val approval = test.asUser("bob") { service.historyOfBranchInstanceName("Approval", step(done, "Review").id, dl, en) }

            // Newest first, the history before Approve is alice's Edit task and then the start,
            // with no Review block entry.
            assertEquals(listOf(UserTaskHistoryEntryData::class, WorkflowStartHistoryEntryData::class), beforeApprove.map { it::class })
            assertEquals("alice", (beforeApprove[0] as UserTaskHistoryEntryData).assignee)
            // The Approval branch history holds only bob's Approve entry.
            assertEquals(listOf("bob" to "Approve"), approval.map { (it as UserTaskHistoryEntryData).assignee to it.transitionLabel })
        }

        @Test
        fun `history is only shown to participants and admins, and only of user tasks`() {
            test.asUser("bob") {
                assertThrows<AuthorizationException> { service.historyOfWorkflowInstanceId(teamTodo.id, dl, en) }
                assertThrows<AuthorizationException> { service.historyOfUserTaskId(step(teamTodo, "Edit").id, dl, en) }
                // bob takes part neither in teamTodo nor in failed, so all three calls are
                // refused.
                assertThrows<AuthorizationException> { service.historyOfBranchInstanceName("Approval", step(failed, "Route").id, dl, en) }
            }
            // carol, as admin, gets the two-entry history of an instance that bob is refused.
            assertEquals(2, test.asUser("carol") { service.historyOfWorkflowInstanceId(teamTodo.id, dl, en) }.size)
            // Route is not a user task, so asking for history before it is a not-found error.
            assertThrows<UserTaskNotFoundException> { test.asUser("alice") { service.historyOfUserTaskId(step(done, "Route").id, dl, en) } }
        }
    }

    @Nested
    inner class Attachments {
        private val service get() = test.service<AttachmentContentQueryService>("attachmentContentQueryService")

        @Test
        fun `the content and type of a start attachment and of a task attachment`() {
            // bob reads done's start attachment as a participant of done, not as its initiator.
            val note = test.asUser("bob") { service.workflowInstanceAttachmentContentOfId(dl, done, attachmentId("WORKFLOW_INSTANCE_ID", done.id)) }
            val edit = step(done, "Edit")
            val scan = test.asUser("alice") { service.userTaskAttachmentContentOfId(dl, edit, attachmentId("STEP_INSTANCE_ID", edit.id)) }

            // The content comes back byte for byte, with a MIME type matching each file's
            // extension.
            assertEquals("hello" to "text/plain", String(note.content) to note.mimeType)
            assertEquals("%PDF-1.4\n%%EOF\n" to "application/pdf", String(scan.content) to scan.mimeType)
        }

        @Test
        fun `attachments are only shown to participants and admins, and only of their own owner`() {
            val memo = attachmentId("WORKFLOW_INSTANCE_ID", teamTodo.id)
            val edit = step(done, "Edit")
            // bob is refused teamTodo's memo, while carol, as admin, gets its content.
            assertThrows<AuthorizationException> { test.asUser("bob") { service.workflowInstanceAttachmentContentOfId(dl, teamTodo, memo) } }
            assertEquals("memo", String(test.asUser("carol") { service.workflowInstanceAttachmentContentOfId(dl, teamTodo, memo) }.content))
            test.asUser("alice") {
                // The memo belongs to teamTodo, and scan.pdf belongs to done's Edit step. Asking
                // for either through a different owner is not-found, even though the attachment id
                // exists.
                assertThrows<ObjectNotFoundException> { service.workflowInstanceAttachmentContentOfId(dl, done, memo) }
                assertThrows<ObjectNotFoundException> { service.userTaskAttachmentContentOfId(dl, step(review, "Edit"), attachmentId("STEP_INSTANCE_ID", edit.id)) }
            }
        }

        /**
         * The owner column name is put into the SQL text because a column name cannot be a bound
         * parameter. The owner id is bound. Each call expects one attachment row for its owner.
         */
        private fun attachmentId(owner: String, id: BigInteger) =
            test.jdbc.queryForObject("select ID from WF_ATTACHMENT where $owner = ?", String::class.java, id)!!
    }

    @Nested
    inner class Continuation {
        /**
         * Both services are looked up by bean name on each access.
         */
        private val steps get() = test.service<NextStepInstanceQueryService>("nextStepInstanceQueryService")
        private val candidates get() = test.service<NextUserTaskQueryService>("nextUserTaskQueryService")

        @Test
        fun `the step to go on with after the start, after a task, and after a failed step`() {
            test.asUser("alice") {
                // The first step of teamTodo is its start event. The latest not-completed step
                // after it is the waiting Edit task.
                val first = steps.firstStepInstanceDataOfWorkflowInstanceId(dl, teamTodo, en)
                val afterStart = steps.latestNotCompletedStepInstanceDataAfterStepInstanceId(dl, first.stepInstanceId, en).get()
                // After review's submitted Edit, the step still open is the Review parallel block.
                val afterEdit = steps.latestNotCompletedStepInstanceDataAfterStepInstanceId(dl, step(review, "Edit"), en).get()
                val audit = step(failed, "Audit")
                // After the failed Audit step, the step returned is that same Audit step, flagged
                // with its error.
                val afterAudit = steps.latestNotCompletedStepInstanceDataAfterStepInstanceId(dl, audit, en).get()

                assertEquals(StepType.START_EVT, first.stepType)
                assertEquals(listOf(step(teamTodo, "Edit"), StepType.USER_TASK, "Edit the customer"), afterStart.let { listOf(it.stepInstanceId, it.stepType, it.stepLabel) })
                assertEquals(StepType.PARALLEL_BLOCK to "Review", afterEdit.stepType to afterEdit.stepLabel)
                assertEquals(audit to true, afterAudit.stepInstanceId to afterAudit.hasError)
            }
        }

        @Test
        fun `no step to go on with in an ended or unknown instance`() {
            test.asUser("alice") {
                // Each ended or unknown case has its own exception: completed, killed, unknown
                // step and unknown instance.
                assertThrows<WorkflowCompletedException> { steps.latestNotCompletedStepInstanceDataAfterStepInstanceId(dl, step(done, "Edit"), en) }
                assertThrows<WorkflowKilledException> { steps.firstStepInstanceDataOfWorkflowInstanceId(dl, killed, en) }
                assertThrows<StepInstanceNotFoundException> { steps.latestNotCompletedStepInstanceDataAfterStepInstanceId(dl, StepInstanceId(unknown), en) }
                assertThrows<WorkflowInstanceNotFoundException> { steps.firstStepInstanceDataOfWorkflowInstanceId(dl, WorkflowInstanceId(unknown), en) }
            }
        }

        @Test
        fun `the candidates of the next user task after a start event and after a transition`() {
            test.asUser("bob") {
                // bob may ask even though he is no candidate of Edit. The next task after StartNew
                // is Edit, with alice and carol as candidates.
                assertEquals(setOf("alice", "carol"), candidates.nextUserTaskCandidatesOfStartEvent(dl, "CustomerAuthoring", "StartNew"))
                // The patched Handover transition leads from Edit back to Edit, so its candidates
                // are Edit's own candidates.
                assertEquals(setOf("alice", "carol"), candidates.nextUserTaskCandidatesOfUserTaskId(dl, step(teamTodo, "Edit").id, "Handover"))
            }
        }

        @Test
        fun `no candidates without a next user task or with unknown names`() {
            test.asUser("alice") {
                // The Approve transition of the Approve task leads to no next user task, which is
                // rejected as an invalid client request.
                assertThrows<InvalidClientRequestException> { candidates.nextUserTaskCandidatesOfUserTaskId(dl, step(review, "Approve").id, "Approve") }
                // This call takes the raw id, so the unknown number is passed without a wrapper.
                assertThrows<StepInstanceNotFoundException> { candidates.nextUserTaskCandidatesOfUserTaskId(dl, unknown, "Submit") }
                assertThrows<WorkflowDefinitionNotFoundException> { candidates.nextUserTaskCandidatesOfStartEvent(dl, "Nope", "StartNew") }
                assertThrows<StartEventNotFoundException> { candidates.nextUserTaskCandidatesOfStartEvent(dl, "CustomerAuthoring", "Nope") }
            }
        }
    }

    @Nested
    inner class Definitions {

        @Test
        fun `deployed definitions with their labels, steps and transitions`() {
            val service = test.service<WorkflowDefinitionQueryService>("workflowDefinitionQueryService")
            // single() also asserts that exactly one deployed definition has this name.
            val authoring = service.deployedWorkflowDefinitionsDataOfDataLocation(dl, en).single { it.name == "CustomerAuthoring" }
            val steps = authoring.stepsData.associateBy { it.name }

            assertEquals("Customer authoring" to "WorkflowAdmin", authoring.label to authoring.adminRole)
            assertEquals(listOf(StartEventType.FROM_NOTHING, StartEventType.FROM_SELECTION, StartEventType.FROM_PARENT),
                listOf("StartNew", "StartFromSelection", "StartFromParent").map { steps.getValue(it).startEventType })
            assertEquals("Edit the customer" to StepType.USER_TASK, steps.getValue("Edit").let { it.label to it.type })
            // Handover comes last because the patch appends it to Edit's transitions.
            assertEquals(listOf("Submit", "DeleteCustomer", "Cancel", "Handover"), steps.getValue("Edit").transitions.map { it.name })
            assertEquals("Review" to "Approval", steps.getValue("Approve").let { it.parentStepLabel to it.parentBranchLabel })
            // Unlike the other services, an unknown definition name yields an empty step list
            // instead of an exception.
            assertEquals(emptyList<Any>(), service.deployedWorkflowDefinitionDataOfName(dl, "Nope", en).stepsData)
        }

        @Test
        fun `the workflow SemQL model links each task's data sets to the root entity records`() {
            val service = test.service<SemQLModelApplicationService>("semQLModelApplicationService")
            val model = test.service<DataLocationLogicalModelProvider>("dataLocationLogicalModelProvider").getLogicalModel(DataLocationName.valueOf(dl))
            // Builds the workflow SemQL model for the given workflow's data scope, using the
            // PostgreSQL dialect.
            fun build(workflow: String) = service.buildSemQLModel(model, DBType.POSTGRESQL.dialect, (model.getWorkflow(workflow) as DataAuthoringWorkflow).dataScope)
            // The relationship name embeds the data set alias. The right end of the relationship
            // gives the target view and whether it is to-many.
            fun currentDataSet(alias: String, data: WorkflowSemQLModelData) =
                data.semQLModel.findRelationship(SemQLRelationship.Name("Reference_CurrentDataSet${alias}_UserTaskInstance_SAFULL"))!!.right

            val single = build("CustomerAuthoring")
            val basket = build("CustomerReview")

            val views = single.semQLModel.views.map { it.name.value }
            assertTrue(views.containsAll(listOf("WorkflowInstance", "StepInstance", "UserTaskInstance", "AssigneeCandidateResolverView", "Customer.SAFULL")), "$views")
            // CustomerAuthoring's single-record data set links to one Customer.SAFULL row.
            assertEquals("Customer.SAFULL" to false, currentDataSet("Customer", single).let { it.view.value to it.isToMany })
            // CustomerReview's Customers data set is to-many, which is why it cannot be used as a
            // task list record column.
            assertTrue(currentDataSet("Customers", basket).isToMany)
            // The resolver view keeps two deprecated attribute names.
            assertEquals(setOf("UserTaskInstance", "UserTaskInstanceID"),
                single.deprecatedAttributes.getValue(SemQLView.Name("AssigneeCandidateResolverView")).map { it.deprecatedName }.toSet())
        }
    }

    /** The latest step instance of that name in the workflow. */
    private fun step(workflow: WorkflowInstanceId, name: String) = StepInstanceId(test.jdbc.queryForObject(
        "select max(ID) from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = ?", BigInteger::class.java, workflow.id, name)!!)

    /**
     * Polls for up to 60 seconds until exactly one step instance of that name has a user task
     * create date, then returns it through step(). The condition is "equals one", so it fits steps
     * entered once per instance.
     */
    private fun awaitTask(workflow: WorkflowInstanceId, name: String): StepInstanceId {
        test.await("task $name of workflow $workflow", Duration.ofSeconds(60)) {
            test.jdbc.queryForObject("select count(*) from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = ? and USER_TASK_CREATE_DATE is not null",
                Int::class.java, workflow.id, name) == 1
        }
        return step(workflow, name)
    }

    private fun addCustomers(workflow: WorkflowInstanceId, vararg names: String) {
        // Reads the data set load id of the latest Edit step, so the rows land in the records that
        // task currently works on.
        val loadId = test.jdbc.queryForObject("select CURR_DATASET_LOAD_ID from WF_STEP_INSTANCE where ID = ?", BigInteger::class.java, step(workflow, "Edit").id)
        // Customer ids are the workflow id times 100 plus the index. For example, instance 12 with
        // four names gets 1200 to 1203, which keeps the ids of different instances apart while
        // each has fewer than 100 names.
        names.forEachIndexed { i, name ->
            test.jdbc.update("insert into SA_CUSTOMER (B_LOADID, CUSTOMER_ID, NAME, EMAIL, B_CLASSNAME) values (?, ?, ?, ?, 'Customer')",
                loadId, workflow.id.toLong() * 100 + i, name, name.lowercase() + "@example.com")
        }
    }

    /**
     * The example model, with attachments accepted when starting from nothing and on Submit, and a
     * "Handover" transition from Edit back to Edit; written to a file the host settings point to.
     */
    private fun patchedExampleModel(): String {
        // The bundled example model is read as a tree and then edited in place.
        val mapper = ObjectMapper()
        val model = mapper.readTree(javaClass.classLoader.getResource("com/drarara/datahub/host/example-model.json"))
        // Indexes the CustomerAuthoring steps by name, so the edits below can address StartNew and
        // Edit directly.
        val steps = model["workflows"].single { it["name"].asText() == "CustomerAuthoring" }["steps"].associateBy { it["name"].asText() }
        (steps.getValue("StartNew")["startupContextDefinition"]["startupParamsDefinition"] as ObjectNode).put("attachmentParamSupported", true)
        // Submit is found by name among Edit's outgoing transitions, and the new Handover
        // transition is appended to the same array.
        val editTransitions = steps.getValue("Edit")["outgoingTransitions"] as com.fasterxml.jackson.databind.node.ArrayNode
        (editTransitions.single { it["name"].asText() == "Submit" }["completionParamsDefinition"] as ObjectNode).put("attachmentParamSupported", true)
        // Handover is a user task transition targeting Edit itself, so completing it loops back to
        // Edit.
        editTransitions.addObject().put("type", "userTaskTransition").put("name", "Handover").put("targetStepName", "Edit")
        // The temp file is removed when the JVM exits. Its path is what the host setting receives.
        val file = Files.createTempFile("read-example-model", ".json").toFile().apply { deleteOnExit() }
        mapper.writeValue(file, model)
        return file.path
    }
}
