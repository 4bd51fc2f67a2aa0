/*
 * Drives the example model's CustomerAuthoring workflow through each kind of step it contains. It
 * checks what the engine leaves in WF_STEP_INSTANCE, in the SA_, GD_ and GX_ customer tables, in
 * the workflow instance row, in CUSTOMER_AUDIT_LOG and on the test mail server. The host deploys a
 * changed copy of the model in which the Notify e-mail gets an extra SEMQL parameter named
 * Comment, shown in its body. Customers 1 to 4 are inserted once. Tests that start from a
 * selection pick different customer ids, while the others start from nothing with a priority that
 * decides Route's transition. Tasks are done through completeTask, which waits for the background
 * executor and acts as the given user.
 */
package com.drarara.datahub.runtime.workflow.steps

import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowsFromSelectionCommand
import com.drarara.datahub.runtime.workflow.service.management.data.RecordSelectionData
import com.drarara.datahub.runtime.workflow.scheduled.exampleModelWith
import com.drarara.datahub.runtime.workflow.scheduled.named
import com.drarara.datahub.runtime.workflow.support.TestHost
import com.fasterxml.jackson.databind.node.ArrayNode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import jakarta.mail.Multipart
import jakarta.mail.Part
import java.util.Locale

/**
 * Each step kind of the example model's CustomerAuthoring workflow, run by the background executor
 * after a start: Edit (user task) -> Route (router) -> Review (parallel block: Approve user task,
 * Notify e-mail) or Save (submit) -> Describe (set metadata) -> Audit (call procedure) -> Done (end);
 * Edit -> Delete (delete automation) -> Done; Edit -> Cancelled (end).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StepKindsTest {

    // Notify's body also shows the start comment, which is null here.
    private val test = TestHost("steps", exampleModelWith("CustomerAuthoring" to { workflow ->
        val notify = workflow.named("steps", "Review").named("branches", "Notification").named("steps", "Notify")
        (notify["customParameters"] as ArrayNode).addObject().put("name", "Comment").put("parameterType", "SEMQL")
            .put("semQLExpression", "WorkflowInstance.StartComment")
        // The brackets around the placeholder let the mail test see the null start comment
        // rendered as "Comment: []". Its placeholder check would also catch a {Comment} that was
        // left unreplaced.
        notify.put("body", notify["body"].asText() + " Comment: [{Comment}]")
    }))
    /**
     * Looked up lazily, so the lookup happens only after test.start() in the setup.
     */
    private val instances by lazy { test.service<WorkflowInstanceApplicationService>("workflowInstanceApplicationService") }

    @BeforeAll
    fun start() {
        // B_CLASSNAME is set to Customer for each seeded golden record. Ids 1 to 4 are the records
        // that startFromSelection picks later.
        test.start()
        (1..4).forEach { id ->
            test.jdbc.update("insert into GD_CUSTOMER (CUSTOMER_ID, B_CLASSNAME, NAME, EMAIL) values (?, 'Customer', ?, ?)",
                id, "Customer $id", "c$id@example.com")
        }
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    @Test
    fun `a user task gets the users of its role as candidates and works on a copy of the data set`() {
        // Selecting customer 1 gives a data set that holds that single record.
        val wf = startFromSelection(1)

        val edit = test.awaitTask(wf, "Edit")

        // Two users of the role become candidates. With more than one candidate nobody is
        // assigned, unlike Approve in the parallel-block test.
        assertEquals(setOf("alice", "carol"), test.candidates(edit))
        assertNull(edit["USER_TASK_ASSIGNEE"], "two candidates: nobody is assigned")
        // The current load differs from the previous one, which shows the task got its own copy of
        // the data set. names() then reads the selected record from that copy.
        assertNotEquals(edit["PREV_DATASET_LOAD_ID"], edit["CURR_DATASET_LOAD_ID"])
        assertEquals(listOf("Customer 1"), names(edit["CURR_DATASET_LOAD_ID"]))
    }

    @Test
    fun `a router follows the first transition whose condition holds`() {
        val high = startNew("HIGH")
        val normal = startNew("NORMAL")
        test.completeTask(high, "Edit", "Submit", "alice")
        test.completeTask(normal, "Edit", "Submit", "alice")

        // HIGH meets NeedsReview's condition and NORMAL does not, and each router step records its
        // choice in SELECTED_TRANSITION_NAME.
        assertEquals("NeedsReview", test.awaitEnded(high, "Route")["SELECTED_TRANSITION_NAME"])
        assertEquals("Proceed", test.awaitEnded(normal, "Route")["SELECTED_TRANSITION_NAME"])
    }

    @Test
    fun `a parallel block starts each branch and merges their changes when the last one ends`() {
        val wf = startNew("HIGH")
        test.completeTask(wf, "Edit", "Submit", "alice")
        val approve = test.awaitTask(wf, "Approve")
        // Approve has bob as its only candidate, so the task is assigned to him directly.
        assertEquals("bob", approve["USER_TASK_ASSIGNEE"], "a single candidate is assigned")
        test.awaitEnded(wf, "Notify")
        // Notify ends on its own while Approve still waits for bob, so the Review block must stay
        // open.
        assertNull(test.step(wf, "Review")!!["END_DATE"], "the block waits for its last branch")

        // bob adds customer 100 to Approve's own load. This instance started from nothing, so
        // after the merge Review's current data set holds only that record.
        test.completeTask(wf, "Approve", "Approve", "bob") { load ->
            test.jdbc.update("insert into SA_CUSTOMER (B_LOADID, CUSTOMER_ID, B_CLASSNAME, NAME) values (?, 100, 'Customer', 'Approved')", load)
        }

        val review = test.awaitEnded(wf, "Review")
        assertEquals("Reviewed", review["SELECTED_TRANSITION_NAME"])
        assertEquals(listOf("Approved"), names(review["CURR_DATASET_LOAD_ID"]))
    }

    @Test
    fun `a submit automation submits the changes against the golden snapshot and moves on once integrated`() {
        val wf = startFromSelection(2)
        // alice renames customer 2 in the task's load before submitting, so the golden record can
        // only change through the Save step.
        test.completeTask(wf, "Edit", "Submit", "alice") { load ->
            test.jdbc.update("update SA_CUSTOMER set NAME = 'Renamed' where B_LOADID = ?", load)
        }

        val save = test.awaitEnded(wf, "Save")

        assertEquals("Saved", save["SELECTED_TRANSITION_NAME"])
        // Once integrated, the step's current load is the same as its golden snapshot load.
        assertEquals(save["CURR_DATASET_LOAD_ID"], save["GD_SNAPSHOT_DATASET_LOAD_ID"])
        assertEquals("Renamed", test.jdbc.queryForObject("select NAME from GD_CUSTOMER where CUSTOMER_ID = 2", String::class.java))
        // No work item is left for Save, so the step waits for nothing more after integration.
        assertEquals(0, test.count("select count(*) from WF_WORK_ITEM where STEP_INSTANCE_ID = ?", save["ID"]))
    }

    @Test
    fun `a submit automation submits a soft and a hard deletion in the same entity`() {
        // Parent 5 with children 6 and 7 is added just for this test. The task then soft-deletes 6
        // in its load and removes 7's row from the load altogether.
        test.jdbc.update("insert into GD_CUSTOMER (CUSTOMER_ID, B_CLASSNAME, NAME, F_PARENT_CUSTOMER) values " +
            "(5, 'Customer', 'Parent', null), (6, 'Customer', 'Child 6', 5), (7, 'Customer', 'Child 7', 5)")
        val wf = startFromSelection(5)
        test.completeTask(wf, "Edit", "Submit", "alice") { load ->
            test.jdbc.update("update SA_CUSTOMER set B_DELETETYPE = 'SOFT_DELETE', B_DELETEOPERATION = 'op' where B_LOADID = ? and CUSTOMER_ID = 6", load)
            test.jdbc.update("delete from SA_CUSTOMER where B_LOADID = ? and CUSTOMER_ID = 7", load)
        }

        assertEquals("Saved", test.awaitEnded(wf, "Save")["SELECTED_TRANSITION_NAME"])
        // After submission, customer 6 is gone from GD_CUSTOMER while 5 and 7 remain, and 6 has
        // one row in GX_CUSTOMER.
        assertEquals(listOf(5L, 7L), test.jdbc.queryForList("select CUSTOMER_ID from GD_CUSTOMER where CUSTOMER_ID between 5 and 7 order by 1", Long::class.java))
        assertEquals(1, test.count("select count(*) from GX_CUSTOMER where CUSTOMER_ID = 6"))
    }

    @Test
    fun `an e-mail automation mails the role's users and the workflow admins with its parameters`() {
        val wf = startNew("HIGH")
        // The inserted customer's name, Mailed Inc, lets the mails of this workflow be told apart
        // from Notify mails sent by other tests on the shared host.
        test.completeTask(wf, "Edit", "Submit", "alice") { load ->
            test.jdbc.update("insert into SA_CUSTOMER (B_LOADID, CUSTOMER_ID, B_CLASSNAME, NAME, EMAIL) values (?, 300, 'Customer', 'Mailed Inc', 'mailed@example.com')", load)
        }

        test.awaitEnded(wf, "Notify")

        // Each mail has a single recipient, so one mail is expected per user who is mailed.
        val mails = test.mail.receivedMessages.filter { it.subject == "Customer under review" && html(it).contains("Mailed Inc") }
        // carol, a DataSteward and a workflow admin, is mailed once.
        assertEquals(listOf("alice@example.com", "carol@example.com"),
            mails.map { it.allRecipients.single().toString() }.sorted())
        val mail = mails.first { it.allRecipients.single().toString() == "alice@example.com" }
        val html = html(mail)
        assertTrue(html.contains("<title>Customer Management</title>"), html)
        assertTrue(html.contains("Hello Alice, alice submitted a customer for review:"), html)
        assertTrue(html.contains("Comment: []"), html)
        assertTrue(html.contains("http://localhost:8080/mdm-app/CustomerHub/CustomerApp"), html)
        // Matches any {word} left in the HTML, which is how an unreplaced parameter would show.
        assertFalse(Regex("\\{\\w+}").containsMatchIn(html), "no placeholder left: $html")
        // The cid value from the HTML's image source must match the Content-ID of some part of the
        // same mail, which proves the logo is embedded in it.
        val logo = Regex("src=\"cid:([^\"]+)\"").find(html)!!.groupValues[1]
        assertNotNull(part(mail) { it.getHeader("Content-ID")?.firstOrNull() == "<$logo>" }, "the logo is attached")
    }

    @Test
    fun `a set-metadata automation sets the description from SemQL`() {
        val wf = startNew("NORMAL")
        test.completeTask(wf, "Edit", "Submit", "alice")

        test.awaitEnded(wf, "Describe")

        // The description is computed by SemQL from the initiator's name and replaces the empty
        // description of an instance started from nothing.
        assertEquals("Customer saved by alice", test.jdbc.queryForObject(
            "select DESCRIPTION from WF_WORKFLOW_INSTANCE where ID = ?", String::class.java, wf.id))
    }

    @Test
    fun `a call-procedure automation calls the procedure with its SemQL arguments`() {
        val wf = startNew("NORMAL")
        test.completeTask(wf, "Edit", "Submit", "alice")

        test.awaitEnded(wf, "Audit")

        // The procedure wrote one log row, keyed by this workflow's id and holding the calling
        // step's name.
        assertEquals(listOf("Audit"), test.jdbc.queryForList(
            "select STEP_NAME from CUSTOMER_AUDIT_LOG where WORKFLOW_ID = ?", String::class.java, wf.id))
    }

    @Test
    fun `a delete automation marks the data set's records deleted in a new load`() {
        val wf = startFromSelection(3)
        test.completeTask(wf, "Edit", "DeleteCustomer", "alice")

        // The delete step works on a new load, so its previous and current load ids differ.
        val delete = test.awaitEnded(wf, "Delete")

        assertNotEquals(delete["PREV_DATASET_LOAD_ID"], delete["CURR_DATASET_LOAD_ID"])
        // mapKeys uppercases the column names so the check does not depend on the case the driver
        // returns them in.
        assertEquals(mapOf("B_DELETETYPE" to "SOFT_DELETE", "B_DELETEAUTHOR" to "alice"), test.jdbc.queryForMap(
            "select B_DELETETYPE, B_DELETEAUTHOR from SA_CUSTOMER where B_LOADID = ? and CUSTOMER_ID = 3", delete["CURR_DATASET_LOAD_ID"]).mapKeys { it.key.uppercase() })
        // The previous load keeps no delete operation, so the deletion exists only in the new
        // load.
        assertEquals(0, test.count("select count(*) from SA_CUSTOMER where B_LOADID = ? and B_DELETEOPERATION is not null", delete["PREV_DATASET_LOAD_ID"]))
    }

    @Test
    fun `an end event completes the workflow instance`() {
        val wf = startNew("NORMAL")
        test.completeTask(wf, "Edit", "Cancel", "alice")

        // Cancel leads Edit straight to the Cancelled end event, and the instance becomes
        // COMPLETED without any other steps.
        test.await("workflow $wf completed") { status(wf)["STATUS"] == "COMPLETED" }

        assertNotNull(status(wf)["END_DATE"])
        assertNotNull(test.step(wf, "Cancelled")!!["END_DATE"])
    }

    /**
     * single() asserts that the selection of one customer id started exactly one instance.
     */
    private fun startFromSelection(customerId: Long): WorkflowInstanceId = test.asUser("alice") {
        instances.startFromSelection(
            StartWorkflowsFromSelectionCommand(
                dataLocationName = test.dataLocation, workflowName = "CustomerAuthoring", startEventName = "StartFromSelection",
                initiatorLocale = Locale.ENGLISH, selection = RecordSelectionData("CustomerID = $customerId")
            )
        ).single()
    }

    /**
     * Starts without any records. The priority alone decides which way the Route step goes later.
     */
    private fun startNew(priority: String): WorkflowInstanceId = test.asUser("alice") {
        instances.startFromNothing(
            StartWorkflowFromNothingCommand(
                dataLocationName = test.dataLocation, workflowName = "CustomerAuthoring", startEventName = "StartNew",
                initiatorLocale = Locale.ENGLISH, priority = priority
            )
        )
    }

    /**
     * Ordered by CUSTOMER_ID, so the list comparisons in the tests are deterministic.
     */
    private fun names(loadId: Any?): List<String> =
        test.jdbc.queryForList("select NAME from SA_CUSTOMER where B_LOADID = ? order by CUSTOMER_ID", String::class.java, loadId)

    private fun status(wf: WorkflowInstanceId) =
        test.jdbc.queryForMap("select STATUS, END_DATE from WF_WORKFLOW_INSTANCE where ID = ?", wf.id)


    /**
     * Takes the first text/html part found anywhere in the mail. The !! fails if the mail has no
     * HTML part.
     */
    private fun html(mail: Part) = part(mail) { it.isMimeType("text/html") }!!.content as String

    /** The first part of a mail that [matches]. */
    private fun part(part: Part, matches: (Part) -> Boolean): Part? = when {
        // The part itself is tested before its children, so a mail that has a single part can
        // match directly.
        matches(part) -> part
        // Searches the body parts depth-first, in order, and returns the first match found. A part
        // that is neither matching nor multipart gives null.
        part.content is Multipart -> (part.content as Multipart).let { m -> (0 until m.count).firstNotNullOfOrNull { part(m.getBodyPart(it), matches) } }
        else -> null
    }
}
