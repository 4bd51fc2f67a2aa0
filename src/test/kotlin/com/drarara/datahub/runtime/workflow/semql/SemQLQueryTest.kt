/*
 * Starts CustomerAuthoring instances of the example model and checks results that SemQL computes.
 * These are the transition the Route router took, a team to-do page of Edit tasks with custom data
 * columns sorted by priority, a Check task's record summary after a batch-completed signal, and
 * the error raised for a misspelled attribute. One TestHost is started for the whole class, with
 * golden customers inserted before any test, and all tests share it. Private helpers start
 * instances as alice, then poll WF_STEP_INSTANCE through test.await until the background engine
 * has created the task or recorded the transition.
 */
package com.drarara.datahub.runtime.workflow.semql

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.WorkflowEngineException
import com.drarara.datahub.runtime.workflow.service.management.UserTaskApplicationService
import com.drarara.datahub.runtime.workflow.service.management.UserTaskQueryService
import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.CompleteCommand
import com.drarara.datahub.runtime.workflow.service.management.command.SignalBatchCompletedCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.service.tasklist.TaskListQueryService
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.CustomDataCriteria
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.DataPageCriteria
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.DataPageCriteria.SortCriterion.UserTaskSortCriterion
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.DataPageCriteria.SortableProperty
import com.drarara.datahub.runtime.workflow.support.TestHost
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.math.BigInteger
import java.util.Locale

/**
 * The module's SemQL queries on the example model, run by WorkflowSemQLQueryService on PostgreSQL: a
 * router condition, the task list, a record summary's display cards, and an unknown attribute.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SemQLQueryTest {

    /**
     * Built at construction but only started in start(). The services below are lazy, so their
     * lookup happens on first use, after the host is running.
     */
    private val test = TestHost("semql")
    private val workflows by lazy { test.service<WorkflowInstanceApplicationService>("workflowInstanceApplicationService") }
    private val userTasks by lazy { test.service<UserTaskApplicationService>("userTaskApplicationService") }

    @BeforeAll
    fun start() {
        // Customer 10 is the golden parent that two SA_CUSTOMER rows of the task-list test point
        // to. Customers 4 and 5 carry batch id 700, the batch that the record-summary test signals
        // as completed.
        test.start()
        // Golden customers: a parent customer, and two customers of integration batch 700.
        test.jdbc.update(
            """insert into GD_CUSTOMER (CUSTOMER_ID, NAME, EMAIL, B_BATCHID) values
               (10, 'Holding', null, null), (4, 'Dora', 'dora@example.com', 700), (5, 'Eli', 'eli@example.com', 700)"""
        )
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    @Test
    fun `a router takes the transition whose condition on the step instance holds`() {
        // Two instances that differ only in priority each have their Edit task started and
        // submitted by alice, so Route is reached once with HIGH and once with NORMAL.
        val high = startNew("HIGH")
        val normal = startNew("NORMAL")
        listOf(high, normal).forEach { workflow ->
            val edit = StepInstanceId(userTask(workflow, "Edit"))
            test.asUser("alice") {
                userTasks.start(StartCommand(test.dataLocation, edit))
                userTasks.complete(CompleteCommand(test.dataLocation, edit, "Submit"))
            }
        }

        // Condition of NeedsReview: WorkflowInstance.Priority = 'HIGH' or WorkflowInstance.Priority = 'CRITICAL'
        assertEquals("NeedsReview", selectedTransition(high, "Route"))
        // NORMAL is neither HIGH nor CRITICAL, so NeedsReview's condition fails and the router
        // takes Proceed.
        assertEquals("Proceed", selectedTransition(normal, "Route"))
    }

    /**
     * Each customer row is inserted with the Edit step's CURR_DATASET_LOAD_ID as B_LOADID, which
     * puts it into that task's current data set, where CurrentDataSet expressions read it.
     */
    @Test
    fun `the team to-do list shows the candidate's open tasks with their record data, by priority, a page at a time`() {
        // Each Edit task's data set holds the customer being authored, two of them with parent customer 10.
        listOf(Triple("HIGH", "Ann", 10), Triple("LOW", "Ben", null), Triple("CRITICAL", "Cid", 10)).forEachIndexed { index, (priority, name, parent) ->
            test.jdbc.update(
                "insert into SA_CUSTOMER (B_LOADID, CUSTOMER_ID, NAME, F_PARENT_CUSTOMER) select CURR_DATASET_LOAD_ID, ?, ?, ? from WF_STEP_INSTANCE where ID = ?",
                index + 1, name, parent, userTask(startNew(priority), "Edit")
            )
        }
        val nameColumn = "CurrentDataSet.Customer.Name"
        // The parent column is expected to read "Holding", the NAME of golden customer 10, for the
        // two rows whose F_PARENT_CUSTOMER is 10, and null for Ben, who has no parent.
        val parentColumn = "CurrentDataSet.Customer.FDN_ParentCustomer"
        val taskList = test.service<TaskListQueryService>("taskListQueryService")
        // Runs the query as the given user, because the team to-do list depends on who asks, as
        // bob's empty page below shows.
        fun page(user: String, offset: Long, limit: Int) = test.asUser(user) {
            taskList.teamTodoUserTasksDataOfTaskDefinition(
                "Edit", "CustomerAuthoring", test.dataLocation,
                DataPageCriteria(listOf(UserTaskSortCriterion(SortableProperty.WORKFLOW_PRIORITY, true)), offset, limit),
                CustomDataCriteria(setOf(nameColumn, parentColumn))
            )
        }

        // The expected order is LOW, HIGH, CRITICAL, which is not alphabetical, so the
        // WORKFLOW_PRIORITY sort is expected to follow priority rank rather than the text.
        assertEquals(
            listOf(
                listOf("LOW", "Ben", null),
                listOf("HIGH", "Ann", "Holding"),
                listOf("CRITICAL", "Cid", "Holding")
            ),
            page("carol", 0, 10).elements.map {
                listOf(it.workflowPriority, it.userTaskCustomData[nameColumn], it.userTaskCustomData[parentColumn])
            }
        )
        // With offset 1 and limit 1, the page holds the second row of that order, HIGH. hasMore is
        // true because CRITICAL still follows it.
        val second = page("carol", 1, 1)
        // startNew sets each description to "$priority customer", so this also checks that the
        // page carries the workflow description.
        assertEquals(listOf("HIGH customer"), second.elements.map { it.workflowDescription })
        assertTrue(second.hasMore)
        // bob (DataApprover) is no candidate of these tasks.
        assertEquals(emptyList<Any>(), page("bob", 0, 10).elements)
    }

    @Test
    fun `a task's record summary shows the display card of each record in its data set`() {
        test.asUser("carol") {
            // The signal is the only way this test starts a workflow. Its id is found afterwards
            // through START_BATCH_ID, because the signal call's return value is not used.
            workflows.signalBatchCompleted(SignalBatchCompletedCommand(test.dataLocation, BigInteger.valueOf(700), "INTEGRATE_CUSTOMERS"))
        }
        var workflowIds = emptyList<BigInteger>()
        test.await("the workflow started by batch 700") {
            workflowIds = test.jdbc.queryForList(
                "select ID from WF_WORKFLOW_INSTANCE where START_BATCH_ID = 700", BigInteger::class.java
            )
            workflowIds.isNotEmpty()
        }
        // single() also asserts that batch 700 started exactly one instance.
        val check = StepInstanceId(userTask(WorkflowInstanceId(workflowIds.single()), "Check"))

        val summary = test.asUser("alice") {
            test.service<UserTaskQueryService>("userTaskQueryService")
                .userTaskRootEntityRecordSummaryOfStepInstanceId(check, test.dataLocation, Locale.ENGLISH)
        }

        // Display card CustomerCard: Name, then Email. The two customers are also in the workflow's
        // earlier data sets (other loads); only the task's own counts.
        assertEquals(2, summary.recordCount)
        // Compared as a set, so the order of the preview cards is not checked, only that each
        // record's primary and secondary text are present.
        assertEquals(
            setOf("Dora" to "dora@example.com", "Eli" to "eli@example.com"),
            summary.preview.map { it.primaryText to it.secondaryText }.toSet()
        )
    }

    @Test
    fun `an expression that names no attribute of the view fails, naming the attribute`() {
        // The misspelled Nmae must make the query itself throw, rather than return an empty
        // column.
        val failure = assertThrows<WorkflowEngineException> {
            test.asUser("carol") {
                test.service<TaskListQueryService>("taskListQueryService").teamTodoUserTasksDataOfTaskDefinition(
                    "Edit", "CustomerAuthoring", test.dataLocation, DataPageCriteria(emptyList()),
                    CustomDataCriteria(setOf("CurrentDataSet.Customer.Nmae"))
                )
            }
        }
        // The message must name both the attribute and the view it was looked up in. It is also
        // passed as the assertion message, so a failure shows it.
        assertTrue(failure.message!!.contains("Unknown attribute 'Nmae' in view 'Customer.SAFULL'"), failure.message)
    }

    /**
     * Every instance gets a description made from its priority, which the paging test reads back
     * as workflowDescription.
     */
    private fun startNew(priority: String): WorkflowInstanceId = test.asUser("alice") {
        workflows.startFromNothing(StartWorkflowFromNothingCommand(
            dataLocationName = test.dataLocation, workflowName = "CustomerAuthoring", startEventName = "StartNew",
            description = "$priority customer", initiatorLocale = Locale.ENGLISH, priority = priority
        ))
    }

    /** The id of the workflow's user task of that name, once created. */
    private fun userTask(workflow: WorkflowInstanceId, taskName: String): BigInteger {
        var ids = emptyList<BigInteger>()
        // A non-null USER_TASK_CREATE_DATE marks a step whose user task exists. The single() below
        // fails if the step has more than one instance in the workflow.
        test.await("task $taskName of workflow ${workflow.id}") {
            ids = test.jdbc.queryForList(
                """select ID from WF_STEP_INSTANCE
                   where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = ? and USER_TASK_CREATE_DATE is not null""",
                BigInteger::class.java, workflow.id, taskName
            )
            ids.isNotEmpty()
        }
        return ids.single()
    }

    private fun selectedTransition(workflow: WorkflowInstanceId, stepName: String): String {
        var transitions = emptyList<String?>()
        test.await("the transition taken by $stepName of workflow ${workflow.id}") {
            transitions = test.jdbc.queryForList(
                "select SELECTED_TRANSITION_NAME from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = ?",
                String::class.java, workflow.id, stepName
            )
            // singleOrNull is null both when no row exists yet and when there are several rows, so
            // polling continues until exactly one instance has recorded a transition.
            transitions.singleOrNull() != null
        }
        return transitions.single()!!
    }
}
