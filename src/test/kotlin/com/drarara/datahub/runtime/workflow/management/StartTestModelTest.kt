/*
 * Runs the workflow service against a TestHost whose customer hub is loaded with the test model
 * and its SQL, then seeded with three customers in two batches. The tests start workflows from a
 * selection, from a posted BatchCompletedEvent and from nothing. They then check the stored
 * instances, steps, work items and errors with direct SQL. Retry and kill are tried first as
 * alice, who is refused, then as carol, who is allowed.
 */
package com.drarara.datahub.runtime.workflow.management

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.AuthorizationException
import com.drarara.datahub.runtime.workflow.service.RequestNotAllowedException
import com.drarara.datahub.runtime.workflow.service.management.InvalidStartupParamsException
import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.KillWorkflowInstanceCommand
import com.drarara.datahub.runtime.workflow.service.management.command.RetryStepInstanceCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowsFromSelectionCommand
import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import com.drarara.datahub.runtime.workflow.service.management.data.RecordSelectionData
import com.drarara.datahub.runtime.workflow.support.TestHost
import com.drarara.mdm.datahub.engine.integjob.event.BatchCompletedEvent
import com.google.common.eventbus.EventBus
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.math.BigInteger
import java.sql.Timestamp
import java.time.Duration
import java.util.Date
import java.util.Locale

/**
 * Jobs 2 (basket selection), 4 (batch completion), 5 (kill), 6 (retry) and the executor's failure
 * count and back-off, on the test model (management/test-model.json): a basket workflow, a broken
 * workflow subscribed to the same job, and an Audit workflow whose procedure fails until the
 * workflow is let through (management/test-model.sql).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StartTestModelTest {

    /**
     * The model and sql properties point the customer hub at class-path resources found by
     * resource.
     */
    private val test = TestHost("starttestmodel", mapOf(
        "datalocation.CustomerHub.model" to resource("test-model.json"),
        "datalocation.CustomerHub.sql" to resource("test-model.sql")
    ))
    private val service by lazy { test.service<WorkflowInstanceApplicationService>("workflowInstanceApplicationService") }

    @BeforeAll
    fun start() {
        test.start()
        // Customers 1 and 2 are in batch 7 and have names starting with A; customer 3 is in batch
        // 8, so neither the name selection nor the batch-7 event reaches it.
        test.jdbc.update("insert into GD_CUSTOMER (CUSTOMER_ID, NAME, B_BATCHID) values (1, 'Ann', 7), (2, 'Abe', 7), (3, 'Cy', 8)")
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    @Test
    fun `a selection on a basket root starts one workflow for all selected records`() {
        val ids = test.asUser("alice") {
            // Review's basket root puts every matching record into one workflow, so a single id
            // comes back.
            service.startFromSelection(StartWorkflowsFromSelectionCommand(test.dataLocation, workflowName = "Review",
                startEventName = "Pick", initiatorLocale = Locale.ENGLISH, selection = RecordSelectionData("Name like 'A%'")))
        }

        assertEquals(listOf(listOf(1L, 2L)), ids.map { test.checkedOutCustomers(it) })
    }

    @Test
    fun `a completed batch posted on the platform event bus starts the subscribed workflows, past a failing one`() {
        // BrokenReview, subscribed first, fails with a database error (its record condition divides
        // by zero), which on PostgreSQL aborts the transaction unless undone on its own.
        test.service<EventBus>("platformEventBus").post(BatchCompletedEvent(test.dataLocation, BigInteger.valueOf(7), "LOAD_CUSTOMERS"))

        // The rows are read right after post without waiting, so the subscribers must finish
        // within the post call.
        val started = test.rows("select ID, WORKFLOW_DEF_NAME, INITIATOR_NAME, START_BATCH_ID from WF_WORKFLOW_INSTANCE where START_BATCH_ID is not null")
        // Only Review starts, with initiator integration and batch 7; BrokenReview leaves no
        // instance.
        assertEquals(listOf(listOf("Review", "integration", 7)),
            started.map { listOf(it["WORKFLOW_DEF_NAME"], it["INITIATOR_NAME"], (it["START_BATCH_ID"] as Number).toInt()) })
        // single() also asserts that exactly one instance was started, and its start step checked
        // out only the batch-7 customers.
        assertEquals(listOf(1L, 2L), test.checkedOutCustomers(WorkflowInstanceId(started.single()["ID"] as Number)))
    }

    @Test
    fun `a failed work item counts the attempt, records an error and is put off for 5 minutes`() {
        val id = startFailingAudit()

        // PUT_OFF is computed in SQL as true when EXEC_AFTER lies 4 to 6 minutes from now, a
        // margin around the 5-minute back-off.
        val workItem = test.rows("select NODE_ID, EXEC_REMAINING_ATTEMPTS, EXEC_COUNT, EXCEPTION_MSG, " +
            "EXEC_AFTER between now() + interval '4 minutes' and now() + interval '6 minutes' as PUT_OFF from WF_WORK_ITEM where WORKFLOW_INSTANCE_ID = ?", id.id).single()
        // Expected: no NODE_ID lock, no attempts left, one execution, and put off.
        assertEquals(listOf(null, 0, 1, true), listOf(workItem["NODE_ID"], workItem["EXEC_REMAINING_ATTEMPTS"], workItem["EXEC_COUNT"], workItem["PUT_OFF"]))
        // The message itself is passed as the assertion message, so a failure shows the actual
        // text.
        assertTrue((workItem["EXCEPTION_MSG"] as String).contains("division by zero"), workItem["EXCEPTION_MSG"] as String)
        // One failure leaves exactly one error row, of type FAILED_WORK_ITEM_HANDLER.
        assertEquals(listOf("FAILED_WORK_ITEM_HANDLER"),
            test.jdbc.queryForList("select ERROR_TYPE from WF_ERROR where WORKFLOW_INSTANCE_ID = ?", String::class.java, id.id))
    }

    @Test
    fun `an admin's retry of a failed step runs its work item again, and a completed step is refused`() {
        val id = startFailingAudit()
        val step = failedStep(id)
        val retry = RetryStepInstanceCommand(test.dataLocation, id, step)
        // alice may not retry, so the same command is refused with AuthorizationException.
        assertThrows<AuthorizationException> { test.asUser("alice") { service.retryStepInstance(retry) } }

        // Lets the Audit procedure pass for this workflow, so the retried step can succeed.
        test.jdbc.update("insert into AUDIT_PASS (WORKFLOW_ID) values (?)", id.id)
        test.asUser("carol") { service.retryStepInstance(retry) }

        // The executor sleeps 60 s (the failed item is put off for 5 minutes), so meeting this
        // deadline needs the retry's WorkItemsReleasedEvent wake-up.
        test.await("the retried workflow to complete", Duration.ofSeconds(20)) { test.status(id) == "COMPLETED" }
        // After completion no error row remains, and the procedure wrote exactly one audit entry.
        assertEquals(0, test.count("select count(*) from WF_ERROR where WORKFLOW_INSTANCE_ID = ?", id.id))
        assertEquals(1, test.count("select count(*) from AUDIT_LOG where WORKFLOW_ID = ?", id.id))
        // The step has now completed, so retrying it again is refused with
        // RequestNotAllowedException.
        assertThrows<RequestNotAllowedException> { test.asUser("carol") { service.retryStepInstance(retry) } }
    }

    @Test
    fun `an admin kills a workflow with its open steps and work items once, and its steps cannot be retried`() {
        val id = startFailingAudit()
        val kill = KillWorkflowInstanceCommand(test.dataLocation, id)
        assertThrows<AuthorizationException> { test.asUser("alice") { service.killWorkflowInstance(kill) } }

        test.asUser("carol") { service.killWorkflowInstance(kill) }

        assertEquals(listOf(mapOf("STATUS" to "KILLED", "KILL_REQUESTOR" to "carol", "ENDED" to true)),
            test.rows("select STATUS, KILL_REQUESTOR, END_DATE is not null as ENDED from WF_WORKFLOW_INSTANCE where ID = ?", id.id))
        // StartNew had already ended, so only the open CheckedAudit step is flagged as killed.
        assertEquals(listOf("StartNew" to false, "CheckedAudit" to true),
            test.rows("select STEP_NAME, KILLED from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? order by ID", id.id).map { it["STEP_NAME"] to it["KILLED"] })
        assertEquals(listOf(true), test.jdbc.queryForList("select KILLED from WF_WORK_ITEM where WORKFLOW_INSTANCE_ID = ?", Boolean::class.java, id.id))
        // A second kill of the same instance is refused, and so is a retry of its step.
        assertThrows<RequestNotAllowedException> { test.asUser("carol") { service.killWorkflowInstance(kill) } }
        assertThrows<RequestNotAllowedException> {
            test.asUser("carol") { service.retryStepInstance(RetryStepInstanceCommand(test.dataLocation, id, failedStep(id))) }
        }
    }

    @Test
    fun `the start event's required params and attachment limits are enforced, and valid params are stored`() {
        // A local helper that starts the Audit workflow's StartChecked event as alice, with every
        // startup parameter optional.
        fun start(comment: String? = null, dueDate: Date? = null, nextTaskAssignee: String? = null, attachments: List<AttachmentData> = emptyList()) =
            test.asUser("alice") {
                service.startFromNothing(StartWorkflowFromNothingCommand(test.dataLocation, workflowName = "Audit", startEventName = "StartChecked",
                    initiatorLocale = Locale.ENGLISH, dueDate = dueDate, comment = comment, attachments = attachments, nextTaskAssignee = nextTaskAssignee))
            }
        // 9 header bytes plus 2000 zeros make 2009 bytes, about 1.96 KB, over the 1 KB limit; the
        // header gets it detected as application/pdf.
        val pdf = AttachmentData("a.pdf", "%PDF-1.4\n".toByteArray() + ByteArray(2000))
        val text = AttachmentData("b.txt", "plain text".toByteArray())
        // 86_400_000 ms is one day, so the due date lies in the future.
        val dueDate = Date(System.currentTimeMillis() + 86_400_000)
        val invalid = "Startup params are not valid for start event 'StartChecked': "

        // With nothing given, all three missing required params are reported together,
        // comma-joined after the prefix.
        assertEquals(invalid + "CommentRequired, DueDateRequired, NextTaskAssigneeRequired",
            assertThrows<InvalidStartupParamsException> { start() }.message)
        // With two files, the count, type and size errors are all reported in that order; b.txt
        // passes the type and size checks.
        assertEquals(invalid + "AttachmentMaxFileCountExceeded: 2 (max: 1), AttachmentMimeTypesNotSupported: [a.pdf : application/pdf], " +
            "AttachmentMaxFileSizeExceeded: [a.pdf : ${"%.2f".format(2009 / 1024.0)}KB] (max: 1KB)",
            assertThrows<InvalidStartupParamsException> { start("ok", dueDate, "bob", listOf(pdf, text)) }.message)

        val id = start("ok", dueDate, "bob", listOf(text))
        // The joins need both the attachment row and the CheckedAudit step to exist; DUE_DATE must
        // equal the given time to the millisecond.
        assertEquals(listOf(mapOf("START_COMMENT" to "ok", "DUE_DATE" to Timestamp(dueDate.time), "NEXT_TASK_ASSIGNEE" to "bob", "FILE_NAME" to "b.txt")),
            test.rows("select START_COMMENT, DUE_DATE, NEXT_TASK_ASSIGNEE, FILE_NAME from WF_WORKFLOW_INSTANCE W join WF_ATTACHMENT A on A.WORKFLOW_INSTANCE_ID = W.ID " +
                "join WF_STEP_INSTANCE S on S.WORKFLOW_INSTANCE_ID = W.ID and S.STEP_NAME = 'CheckedAudit' where W.ID = ?", id.id))
    }

    /** Starts an Audit workflow and waits until its procedure step has failed. */
    private fun startFailingAudit(): WorkflowInstanceId {
        // StartNew sets no extra params, and the procedure step later fails because the workflow
        // is not yet let through.
        val id = test.asUser("alice") {
            service.startFromNothing(StartWorkflowFromNothingCommand(test.dataLocation, workflowName = "Audit",
                startEventName = "StartNew", initiatorLocale = Locale.ENGLISH))
        }
        // Waits for the single error row, since the failure is recorded by the executor after
        // startFromNothing has returned.
        test.await("the Audit step to fail") { test.count("select count(*) from WF_ERROR where WORKFLOW_INSTANCE_ID = ?", id.id) == 1 }
        return id
    }

    /**
     * Reads the id of the workflow's CheckedAudit step instance, the step whose procedure fails.
     */
    private fun failedStep(id: WorkflowInstanceId) =
        StepInstanceId(test.jdbc.queryForObject("select ID from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = 'CheckedAudit'", BigInteger::class.java, id.id)!!)

    /**
     * Returns the resource URL in external form, or fails with a message naming the missing file.
     */
    private fun resource(name: String): String =
        checkNotNull(javaClass.getResource("/management/$name")) { "management/$name not on the test class path" }.toExternalForm()
}
