/*
 * Runs workflows of the steps test model on one TestHost and checks the step rules through the
 * database and the captured mail: assignee conditions, metadata automations, SemQL mail
 * recipients, the merge order of parallel branches, and failing automations. The PER_CLASS
 * lifecycle lets @BeforeAll and @AfterAll be instance methods, so one host and one schema serve
 * every test of the class. Each test therefore starts its own workflow instance and reads rows by
 * that instance's id. Most tests start the workflow as alice through startNew, wait on a step or
 * drive its user tasks, then read WF_ tables or SA_CUSTOMER. The procedure test sets the shared
 * STEP_SWITCH flag back off before it retries.
 */
package com.drarara.datahub.runtime.workflow.steps

import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.RetryStepInstanceCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowsFromSelectionCommand
import com.drarara.datahub.runtime.workflow.service.management.data.RecordSelectionData
import com.drarara.datahub.runtime.workflow.support.TestHost
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.Locale

/**
 * The step rules the example model leaves out, on the test model src/test/resources/steps/steps-model.json
 * (and its database objects, steps-model.sql): assignee conditions, SemQL recipients, metadata other
 * than the description, the merge order of parallel branches, and failing automations.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StepRulesTest {

    /**
     * Points the CustomerHub data location at the test model and its SQL, given as external-form
     * URLs of classpath resources. TestHost merges these into the host settings only when start
     * runs.
     */
    private val test = TestHost("steprules", mapOf(
        "datalocation.CustomerHub.model" to resource("steps-model.json"),
        "datalocation.CustomerHub.sql" to resource("steps-model.sql")
    ))
    private val instances by lazy { test.service<WorkflowInstanceApplicationService>("workflowInstanceApplicationService") }

    @BeforeAll
    fun start() {
        test.start()
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    @Test
    fun `a user task's candidates are the users of its role that meet its assignee condition`() {
        val wf = startNew("Assignee")

        val task = test.awaitTask(wf, "Filtered")

        assertEquals(setOf("carol"), test.candidates(task), "alice, the initiator, is left out")
        assertEquals("carol", task["USER_TASK_ASSIGNEE"], "the single candidate is assigned")
    }

    @Test
    fun `a set-metadata automation sets priority, due date and next task assignee from SemQL`() {
        val wf = startNew("Metadata")

        val pick = test.awaitTask(wf, "Pick")

        // The automation's values land on the workflow instance row. The test only expects the due
        // date to equal the start date, which keeps it independent of the clock.
        val instance = test.jdbc.queryForMap("select PRIORITY, DUE_DATE, START_DATE from WF_WORKFLOW_INSTANCE where ID = ?", wf.id)
        assertEquals("CRITICAL", instance["PRIORITY"])
        assertEquals(instance["START_DATE"], instance["DUE_DATE"])
        assertEquals(setOf("alice", "carol"), test.candidates(pick))
        assertEquals("carol", pick["USER_TASK_ASSIGNEE"], "the next task assignee set by the automation")
        assertNull(pick["NEXT_TASK_ASSIGNEE"], "used by this task only")
    }

    @Test
    fun `an e-mail automation mails the users and the addresses that SemQL gives`() {
        val wf = startNew("Mail")

        test.awaitEnded(wf, "Send")

        // This class never purges the mailboxes, so the subject prefix filter keeps mails of other
        // kinds out of the comparison.
        val mails = test.mail.receivedMessages.filter { it.subject.startsWith("Workflow") }
        // single() fails unless each mail has exactly one recipient. The users given by SemQL get
        // their username after Workflow in the subject, while the plain address gets Workflow
        // alone, and trim lets that subject compare equal.
        assertEquals(setOf("bob@example.com" to "Workflow bob", "alice@example.com" to "Workflow alice", "ops@example.com" to "Workflow"),
            mails.map { it.allRecipients.single().toString() to it.subject.trim() }.toSet())
    }

    @Test
    fun `a parallel block merges its branches' changes in branch order, whatever order they end in`() {
        // Seeds customer 10 so that the selection matches one record, which is why single() is
        // taken on the started instances.
        test.jdbc.update("insert into GD_CUSTOMER (CUSTOMER_ID, B_CLASSNAME, NAME) values (10, 'Customer', 'Initial')")
        val wf = test.asUser("alice") {
            instances.startFromSelection(StartWorkflowsFromSelectionCommand(
                dataLocationName = test.dataLocation, workflowName = "Parallel", startEventName = "Start",
                initiatorLocale = Locale.ENGLISH, selection = RecordSelectionData("CustomerID = 10")
            )).single()
        }

        // SecondEdit completes before FirstEdit, so the branches end in the reverse of branch
        // order. Each lambda gets the task's load id and renames the customer in that load before
        // completing.
        test.completeTask(wf, "SecondEdit", "Done", "alice") { load -> rename(load, "Second") }
        test.completeTask(wf, "FirstEdit", "Done", "alice") { load -> rename(load, "First") }

        // The block's current data set holds the merge result. FirstEdit ended last with First,
        // yet the expected name is Second, so the later branch in branch order wins and the order
        // of ending does not matter.
        val block = test.awaitEnded(wf, "Block")
        assertEquals(listOf("Second"), test.jdbc.queryForList(
            "select NAME from SA_CUSTOMER where B_LOADID = ?", String::class.java, block["CURR_DATASET_LOAD_ID"]))
    }

    @Test
    fun `a failing procedure call records its error after its attempt and can be retried`() {
        // Turns on the FAIL flag of the model's STEP_SWITCH table, which makes the procedure of
        // the Call step fail. The row is shared, so the test turns it off again before the retry.
        test.jdbc.update("update STEP_SWITCH set FAIL = true")
        val wf = startNew("Procedure")

        // Polls every 100 ms until the background executor records an error for this instance, for
        // up to the default 30 seconds.
        test.await("error of workflow $wf") { errors(wf).isNotEmpty() }
        val call = test.step(wf, "Call")!!
        assertEquals(listOf("FAILED_WORK_ITEM_HANDLER"), errors(wf))
        // A single work item with 0 remaining attempts shows that the error was recorded only
        // after the last attempt, not on the first failure.
        assertEquals(listOf(0), test.jdbc.queryForList(
            "select EXEC_REMAINING_ATTEMPTS from WF_WORK_ITEM where STEP_INSTANCE_ID = ?", Int::class.java, call["ID"]), "no attempt left")
        // The failure leaves the Call step open rather than ending it.
        assertNull(call["END_DATE"])

        test.jdbc.update("update STEP_SWITCH set FAIL = false")
        // Retries the same step instance by its id. With the switch off, the procedure now
        // succeeds.
        test.asUser("carol") { instances.retryStepInstance(RetryStepInstanceCommand(test.dataLocation, wf, stepId(call))) }

        test.await("workflow $wf completed") { test.status(wf) == "COMPLETED" }
        // After a successful retry the test expects no error rows left for the instance.
        assertEquals(emptyList<String>(), errors(wf))
        // One STEP_LOG row means only the successful call left a log entry; the failed attempts
        // left none.
        assertEquals(listOf("Call"), test.jdbc.queryForList(
            "select STEP_NAME from STEP_LOG where WORKFLOW_ID = ?", String::class.java, wf.id))
    }

    @Test
    fun `a submit automation whose integration batch fails records the failure and waits`() {
        val wf = startNew("Integration")
        // The lambda writes a second customer, Rejected, into the task's load before Submit, and
        // the integration batch of the following submit automation fails on it.
        test.completeTask(wf, "Edit", "Submit", "alice") { load ->
            test.jdbc.update("insert into SA_CUSTOMER (B_LOADID, CUSTOMER_ID, B_CLASSNAME, NAME) values (?, 20, 'Customer', 'Rejected')", load)
        }

        test.await("error of workflow $wf") { errors(wf).isNotEmpty() }

        assertEquals(listOf("FAILED_INTEGRATION_BATCH"), errors(wf))
        // The failed batch leaves Save without an end date and the workflow IN_PROGRESS instead of
        // failing the instance.
        assertNull(test.step(wf, "Save")!!["END_DATE"])
        assertEquals("IN_PROGRESS", test.status(wf))
    }

    /**
     * Resolves a file under /steps on the test classpath to a URL string. The !! throws while the
     * class is constructed if the file is absent.
     */
    private fun resource(name: String) = StepRulesTest::class.java.getResource("/steps/$name")!!.toExternalForm()

    /**
     * Starts a workflow without a record selection through its Start event, as alice. Every test
     * but the parallel one starts this way.
     */
    private fun startNew(workflow: String): WorkflowInstanceId = test.asUser("alice") {
        instances.startFromNothing(StartWorkflowFromNothingCommand(
            dataLocationName = test.dataLocation, workflowName = workflow, startEventName = "Start", initiatorLocale = Locale.ENGLISH
        ))
    }

    /**
     * load is the load id handed to a completion lambda, so the rename changes only that task's
     * data set.
     */
    private fun rename(load: Any?, name: String) = test.jdbc.update("update SA_CUSTOMER set NAME = ? where B_LOADID = ?", name, load)

    /**
     * Lists the error types recorded for the instance, in no set order. The tests expect either
     * none or exactly one.
     */
    private fun errors(wf: WorkflowInstanceId): List<String> =
        test.jdbc.queryForList("select ERROR_TYPE from WF_ERROR where WORKFLOW_INSTANCE_ID = ?", String::class.java, wf.id)

}
