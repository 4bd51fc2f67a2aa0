/*
 * Checks the three start commands of WorkflowInstanceApplicationService on the example model, with
 * the StartFromSelection event changed to accept attachments. Golden customers seeded in
 * @BeforeAll supply the selections and the parent record. Each test starts workflows through
 * private helpers that run as a user. It then checks the stored instance, step and attachment
 * rows, or the checked-out customers, or the exception the refused start throws. The file also
 * defines checkedOutCustomers, which StartTestModelTest uses as well.
 */
package com.drarara.datahub.runtime.workflow.management

import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.AuthorizationException
import com.drarara.datahub.runtime.workflow.service.WorkflowDefinitionNotFoundException
import com.drarara.datahub.runtime.workflow.service.WorkflowEngineException
import com.drarara.datahub.runtime.workflow.service.attachment.AttachmentContentQueryService
import com.drarara.datahub.runtime.workflow.service.management.InvalidStartupParamsException
import com.drarara.datahub.runtime.workflow.service.management.StartEventNotFoundException
import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromParentCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowsFromSelectionCommand
import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import com.drarara.datahub.runtime.workflow.service.management.data.RecordSelectionData
import com.drarara.datahub.runtime.workflow.scheduled.exampleModelWith
import com.drarara.datahub.runtime.workflow.scheduled.named
import com.drarara.datahub.runtime.workflow.scheduled.obj
import com.drarara.datahub.runtime.workflow.support.TestHost
import com.drarara.mdm.runtime.model.common.LogicalDataType
import com.drarara.mdm.runtime.model.common.TypedData
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.time.Duration
import java.util.Locale

/** Jobs 1-3 (start from nothing, from a selection, from a parent record) on the example model, and the start rules. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StartWorkflowTest {

    // StartFromSelection accepts attachments here.
    private val test = TestHost("start", exampleModelWith("CustomerAuthoring" to { workflow ->
        workflow.named("steps", "StartFromSelection").obj("/startupContextDefinition").putObject("startupParamsDefinition").put("attachmentParamSupported", true)
    }))
    /**
     * Lazy, so the lookup runs after test.start().
     */
    private val service by lazy { test.service<WorkflowInstanceApplicationService>("workflowInstanceApplicationService") }

    @BeforeAll
    fun start() {
        test.start()
        // Golden customers: 3 is a child of 1 (ParentCustomer).
        test.jdbc.update("insert into GD_CUSTOMER (CUSTOMER_ID, NAME, STATUS, F_PARENT_CUSTOMER) values " +
            "(1, 'Ann', 'ACTIVE', null), (2, 'Ben', 'ACTIVE', null), (3, 'Cid', 'PROSPECT', 1)")
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    @Test
    fun `a workflow started from nothing is stored and its first step is run by the woken executor`() {
        // StartNew accepts a description, a priority and a comment, so the instance stores them as
        // given.
        val id = startFromNothing("alice", description = "New customer", priority = "HIGH", comment = "please")

        assertEquals(listOf(mapOf("STATUS" to "IN_PROGRESS", "INITIATOR_NAME" to "alice", "PRIORITY" to "HIGH",
            "DESCRIPTION" to "New customer", "START_COMMENT" to "please", "START_APP_NAME" to "CustomerApp")),
            test.rows("select STATUS, INITIATOR_NAME, PRIORITY, DESCRIPTION, START_COMMENT, START_APP_NAME from WF_WORKFLOW_INSTANCE where ID = ?", id.id))
        // The start step has already ended, while Edit exists but is still open.
        assertEquals(listOf("StartNew" to true, "Edit" to false),
            test.rows("select STEP_NAME, END_DATE from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? order by ID", id.id)
                .map { it["STEP_NAME"] to (it["END_DATE"] != null) })
        // The executor polls every 60 s (host.properties), so meeting this deadline needs the
        // WorkItemCreatedEvent wake-up.
        test.await("the Edit user task", Duration.ofSeconds(20)) {
            test.count("select count(*) from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = 'Edit' and USER_TASK_CREATE_DATE is not null", id.id) == 1
        }
        // Once the Edit task exists, no work item of the workflow is left in the queue.
        assertEquals(0, test.count("select count(*) from WF_WORK_ITEM where WORKFLOW_INSTANCE_ID = ?", id.id))
    }

    @Test
    fun `a selection on a single-cardinality root starts one workflow per record with its children checked out`() {
        // The STATUS parameter is bound as a typed string, so this matches customers 1 and 2,
        // which are ACTIVE.
        val ids = startFromSelection(RecordSelectionData("Status = :STATUS", mapOf("STATUS" to TypedData("ACTIVE", LogicalDataType.STRING))))

        // Two workflows start, one per ACTIVE root; customer 3, a child of 1, is checked out with
        // it. Sorting by first id fixes the order.
        assertEquals(listOf(listOf(1L, 3L), listOf(2L)), ids.map { test.checkedOutCustomers(it) }.sortedBy { it.first() })
        // A selection that matches no record starts nothing and returns an empty result instead of
        // failing.
        val none = startFromSelection(RecordSelectionData("Status = 'GONE'"))
        assertEquals(emptyList<WorkflowInstanceId>(), none.toList())
    }

    @Test
    fun `the start attachments of a selection are stored on each workflow it starts`() {
        // Both attachments must be stored on each of the two workflows the selection starts.
        val ids = startFromSelection(RecordSelectionData("Status = 'ACTIVE'"),
            listOf(AttachmentData("a.txt", "first".toByteArray()), AttachmentData("b.txt", "second".toByteArray())))

        val attachments = test.service<AttachmentContentQueryService>("attachmentContentQueryService")
        assertEquals(2, ids.size)
        // Each content is read by attachment id through the query service as alice, then sorted,
        // since the row order is not fixed.
        ids.forEach { id ->
            val contents = test.jdbc.queryForList("select ID from WF_ATTACHMENT where WORKFLOW_INSTANCE_ID = ?", String::class.java, id.id)
                .map { String(test.asUser("alice") { attachments.workflowInstanceAttachmentContentOfId(test.dataLocation, id, it) }.content) }
            assertEquals(listOf("first", "second"), contents.sorted())
        }
    }

    @Test
    fun `a selection's sort and limit choose the records it starts workflows on`() {
        // Sorting by name in descending order puts Ben before Ann, so limit 1 starts only customer
        // 2's workflow.
        val ids = startFromSelection(RecordSelectionData("Status = 'ACTIVE'",
            semqlSort = listOf(RecordSelectionData.SortCriterionData("Name", ascending = false)), limit = 1))

        assertEquals(listOf(listOf(2L)), ids.map { test.checkedOutCustomers(it) })
    }

    @Test
    fun `a parent record given by id or by a one-record selection is stored on the started workflow`() {
        // The parent is given once as a key map and once as a selection that must match exactly
        // one record.
        val byId = startFromParent(mapOf("CustomerID" to 1L), null)
        val bySelection = startFromParent(null, RecordSelectionData("Name = 'Ben'"))

        // The parent entity and the one-to-many reference that leads to its children are stored on
        // the instance.
        assertEquals(listOf("Customer" to "ChildCustomers"), test.rows("select PARENT_RECORD_ENTITY, PARENT_RECORD_ONE_TO_MANY_REF " +
            "from WF_WORKFLOW_INSTANCE where ID = ?", byId.id).map { it["PARENT_RECORD_ENTITY"] to it["PARENT_RECORD_ONE_TO_MANY_REF"] })
        // Whitespace is stripped, so the stored JSON is compared regardless of formatting.
        assertEquals(listOf("""{"CustomerID":1}""", """{"CustomerID":2}"""), listOf(byId, bySelection).map { id ->
            test.jdbc.queryForObject("select PARENT_RECORD_ID from WF_WORKFLOW_INSTANCE where ID = ?", String::class.java, id.id)!!.replace(Regex("\\s"), "")
        })
        // Each workflow's start step checked out only its parent record.
        assertEquals(listOf(listOf(1L), listOf(2L)), listOf(byId, bySelection).map { test.checkedOutCustomers(it) })
        // Two ACTIVE customers match, so the parent selection is refused, with the count at the
        // start of the message.
        val twoParents = assertThrows<WorkflowEngineException> { startFromParent(null, RecordSelectionData("Status = 'ACTIVE'")) }
        assertTrue(twoParents.message!!.startsWith("2 parent Customer records found"), twoParents.message)
    }

    @Test
    fun `an unknown workflow or start event, or an initiator without the required role, is refused`() {
        assertThrows<WorkflowDefinitionNotFoundException> { startFromNothing("alice", workflow = "NoSuchWorkflow") }
        // The event exists in the workflow, yet starting it from nothing fails as not found.
        assertThrows<StartEventNotFoundException> { startFromNothing("alice", startEvent = "StartFromSelection") }
        // bob lacks the right to start; the count that follows shows the refusal stored no
        // instance.
        assertThrows<AuthorizationException> { startFromNothing("bob") }
        assertEquals(0, test.count("select count(*) from WF_WORKFLOW_INSTANCE where INITIATOR_NAME = 'bob'"))
    }

    @Test
    fun `startup params the start event does not accept fail with InvalidStartupParamsException`() {
        // Counted first, so the test can show at the end that no refused start stored an instance.
        val before = test.count("select count(*) from WF_WORKFLOW_INSTANCE")

        // Every start must fail with InvalidStartupParamsException; the messages are kept so the
        // reasons of the last three can be checked.
        val errors = listOf(
            { startFromNothing("alice", priority = "URGENT") },
            { startFromNothing("alice", attachments = listOf(AttachmentData("a.txt", "text".toByteArray()))) },
            { startFromNothing("alice", nextTaskAssignee = "carol") },
            { startFromParent(mapOf("CustomerID" to 1L), null, description = "not supported here") }
        ).map { assertThrows<InvalidStartupParamsException> { it() }.message }

        assertTrue(errors[1]!!.endsWith("AttachmentsNotSupported"), errors[1])
        assertTrue(errors[2]!!.endsWith("NextTaskAssigneeNotSupported"), errors[2])
        assertTrue(errors[3]!!.endsWith("DescriptionNotSupported"), errors[3])
        // The unchanged total shows that none of the refused starts left an instance.
        assertEquals(before, test.count("select count(*) from WF_WORKFLOW_INSTANCE"))
    }

    private fun startFromNothing(
        user: String, workflow: String = "CustomerAuthoring", startEvent: String = "StartNew", description: String? = null,
        priority: String? = null, comment: String? = null, attachments: List<AttachmentData> = emptyList(), nextTaskAssignee: String? = null
    ) = test.asUser(user) {
        // The arguments are positional, so they must follow the command's constructor order;
        // CustomerApp is stored as START_APP_NAME.
        service.startFromNothing(StartWorkflowFromNothingCommand(test.dataLocation, "CustomerApp", workflow, startEvent, description,
            Locale.ENGLISH, priority, null, comment, attachments, nextTaskAssignee))
    }

    /**
     * Every selection start uses the StartFromSelection event of CustomerAuthoring and runs as
     * alice.
     */
    private fun startFromSelection(selection: RecordSelectionData, attachments: List<AttachmentData> = emptyList()) = test.asUser("alice") {
        service.startFromSelection(StartWorkflowsFromSelectionCommand(test.dataLocation, workflowName = "CustomerAuthoring",
            startEventName = "StartFromSelection", initiatorLocale = Locale.ENGLISH, attachments = attachments, selection = selection))
    }

    /**
     * The tests pass exactly one of parentRecordId and parentRecordSelection; a description is
     * passed only to show that StartFromParent refuses one.
     */
    private fun startFromParent(parentRecordId: Map<String, Any>?, parentRecordSelection: RecordSelectionData?, description: String? = null) =
        test.asUser("alice") {
            service.startFromParent(StartWorkflowFromParentCommand(test.dataLocation, workflowName = "CustomerAuthoring",
                startEventName = "StartFromParent", description = description, initiatorLocale = Locale.ENGLISH,
                parentRecordId = parentRecordId, parentRecordSelection = parentRecordSelection))
        }

}

/** The customers in the authored data set of the workflow's start step. */
internal fun TestHost.checkedOutCustomers(id: WorkflowInstanceId): List<Long> = jdbc.queryForList(
    "select CUSTOMER_ID from SA_CUSTOMER where B_LOADID = (select CURR_DATASET_LOAD_ID from WF_STEP_INSTANCE " +
        "where WORKFLOW_INSTANCE_ID = ? and STEP_TYPE = 'START_EVT') order by CUSTOMER_ID", Long::class.java, id.id)
