/*
 * Tests the purge service through direct calls, with the host's job cron set to NEVER so that
 * nothing purges on its own. The first test gives one instance a row in every table the purge must
 * clear, including data-set rows tied to its step's load and an open stepper. It then kills the
 * instance, backdates its end past the 30-day retention and checks that every count drops to zero
 * while another load's row stays. The second test ends six instances under different retention
 * policies and ages, purges once and reads each status, where null means the instance row is gone.
 */
package com.drarara.datahub.runtime.workflow.scheduled

import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import com.drarara.datahub.runtime.workflow.service.purge.WorkflowPurgeApplicationService
import com.drarara.datahub.runtime.workflow.service.purge.command.PurgeWorkflowDataCommand
import com.drarara.datahub.runtime.workflow.support.TestHost
import com.drarara.mdm.dataui.usertask.HostInteractionComponentLifecycleHooks
import com.fasterxml.jackson.databind.node.ObjectNode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * The purge job's service call: expired ended instances, as each definition's retention policy says,
 * go with all their rows. The example's CustomerAuthoring keeps ended instances 30 days; here it also
 * takes attachments, and two copies keep them forever and not at all.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JobPurgeTest {

    /**
     * The StartNew and Submit changes let attachments be sent at start and on completion, so
     * WF_ATTACHMENT gets both instance-level and step-level rows.
     */
    private val test = TestHost("jobpurge", jobsCron(NEVER) + exampleModelWith(
        "CustomerAuthoring" to { workflow: ObjectNode ->
            workflow.named("steps", "StartNew").obj("/startupContextDefinition/startupParamsDefinition")
                .put("attachmentParamSupported", true)
            workflow.named("steps", "Edit").named("outgoingTransitions", "Submit").obj("/completionParamsDefinition")
                .put("attachmentParamSupported", true)
        },
        "KeptForever" to { workflow: ObjectNode -> workflow.obj("/retentionPolicy").put("retentionType", "FOREVER") },
        "NotKept" to { workflow: ObjectNode -> workflow.obj("/retentionPolicy").put("retentionType", "NO_RETENTION") }
    ))
    /**
     * Assigned in start() only after the host has started, so no test may use it before then.
     */
    private lateinit var workflows: Workflows

    @BeforeAll
    fun start() {
        test.start()
        workflows = Workflows(test)
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    /**
     * Purges the host's data location as the internal user and returns whatever the service
     * returns.
     */
    private fun purge() = asInternalUser {
        test.service<WorkflowPurgeApplicationService>("workflowPurgeApplicationService")
            .purgeWorkflowData(PurgeWorkflowDataCommand(test.dataLocation))
    }

    /**
     * The argument goes straight after "from", so callers pass a table plus its where clause, and
     * args fill its ? marks; count(*) always yields one row, hence the !!.
     */
    private fun count(sql: String, vararg args: Any) = test.jdbc.queryForObject("select count(*) from $sql", Int::class.java, *args)!!

    @Test
    fun `an expired killed instance is purged with all its rows and data sets, and its open stepper is released`() {
        // The same attachment goes in at start and again on Submit, one on the instance and one on
        // the Edit step.
        val attachment = AttachmentData("note.txt", "hello".toByteArray())
        val id = workflows.start(priority = "HIGH", attachments = listOf(attachment))
        val edit = workflows.task(id)
        workflows.open("alice", edit)
        workflows.complete("alice", edit, "Submit", listOf(attachment))
        val approve = workflows.task(id, "Approve")
        // Bob opens Approve so that its stepper is still open when the instance is killed.
        workflows.open("bob", approve)
        // Waits until the Notify step instance has an end date, so the instance's rows are in
        // place before the kill.
        test.await("the Notify branch to end") {
            count("WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = 'Notify' and END_DATE is not null", id.id) == 1
        }
        workflows.kill(id)
        // Both values are read from the Approve row before the purge deletes it; the load id ties
        // the SA and SD rows below to this instance.
        val stepper = test.jdbc.queryForObject("select USER_TASK_COMPONENT_ID from WF_STEP_INSTANCE where ID = ?", String::class.java, approve.id)
        val load = test.jdbc.queryForObject("select CURR_DATASET_LOAD_ID from WF_STEP_INSTANCE where ID = ?", Long::class.java, approve.id)!!
        // What a failed automation (its exhausted work item and error) and the stepper's editing would have left.
        test.jdbc.update("""insert into WF_WORK_ITEM (ID, WORKFLOW_INSTANCE_ID, STEP_INSTANCE_ID, HANDLER_TYPE, HANDLER_CONFIG,
            EXEC_REMAINING_ATTEMPTS, EXEC_COUNT, KILLED, REVISION_ID) values (nextval('WF_SEQ_WORK_ITEM_ID'), ?, ?, 'STEP_CONTINUATION', '{}', 0, 3, true, 1)""",
            id.id, approve.id)
        test.jdbc.update("""insert into WF_ERROR (ID, STEP_INSTANCE_ID, WORKFLOW_INSTANCE_ID, ERROR_TYPE, ERROR_MESSAGE, ERROR_DATE, REVISION_ID)
            values ('e1', ?, ?, 'AUTOMATION', 'failed', now(), 1)""", approve.id, id.id)
        // Adds one row in this instance's load and one in OTHER_LOAD, and only the first may be
        // purged.
        test.jdbc.update("insert into SA_CUSTOMER (B_LOADID, CUSTOMER_ID) values (?, 1), (?, 1)", load, OTHER_LOAD)
        test.jdbc.update("insert into SD_CUSTOMER (B_LOADID, CUSTOMER_ID) values (?, 1)", load)
        // Builds an SQL list of the instance's step ids, such as "(11, 12, 13)", for the child
        // tables' where clauses.
        val steps = test.jdbc.queryForList("select ID from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ?", id.id)
            .joinToString(prefix = "(", postfix = ")") { it["ID"].toString() }
        // Maps each table to the where clause that selects this instance's rows in it.
        val rows = mapOf(
            "WF_STEP_INSTANCE" to "WORKFLOW_INSTANCE_ID = ${id.id}",
            "WF_BRANCH_INSTANCE" to "PARENT_STEP_INSTANCE_ID in $steps",
            "WF_USER_TASK_CANDIDATE" to "STEP_INSTANCE_ID in $steps",
            "WF_ATTACHMENT" to "WORKFLOW_INSTANCE_ID = ${id.id} or STEP_INSTANCE_ID in $steps",
            "WF_ERROR" to "WORKFLOW_INSTANCE_ID = ${id.id}",
            "WF_WORK_ITEM" to "WORKFLOW_INSTANCE_ID = ${id.id}",
            "WF_WORKFLOW_INSTANCE" to "ID = ${id.id}",
            "SA_CUSTOMER" to "B_LOADID = $load",
            "SD_CUSTOMER" to "B_LOADID = $load"
        )
        // A lambda, so the counts are taken again after the purge instead of reusing the first
        // result.
        val counts = { rows.mapValues { (table, where) -> count("$table where $where") } }
        // Keeping only zero counts and expecting none shows that every table had a row to purge,
        // so the final check cannot pass on empty tables.
        assertEquals(emptyMap<String, Int>(), counts().filterValues { it == 0 }, "every kind of row exists before the purge")
        val hooks = test.service<HostInteractionComponentLifecycleHooks>("interactionComponentLifecycleHooks")
        assertTrue(stepper in hooks.openSteppers(), "the killed task's stepper is still open")
        // 31 days is one day past CustomerAuthoring's 30-day retention.
        workflows.endedDaysAgo(id, 31)

        purge()

        // Any table that still holds a row for the instance shows up in the map with its count.
        assertEquals(emptyMap<String, Int>(), counts().filterValues { it > 0 })
        assertEquals(1, count("SA_CUSTOMER where B_LOADID = ?", OTHER_LOAD), "another load's records stay")
        assertFalse(stepper in hooks.openSteppers(), "the stepper is released")
    }

    @Test
    fun `each definition's retention policy decides which ended instances are purged`() {
        // Waits for the first task before killing, then moves the end date back by daysAgo.
        fun killed(workflow: String, daysAgo: Int) = workflows.start(workflow).also {
            workflows.task(it)
            workflows.kill(it)
            workflows.endedDaysAgo(it, daysAgo)
        }
        // 29 days is inside the 30-day retention, so this one must still be KILLED.
        val recent = killed("CustomerAuthoring", 29)
        // Cancel completes the instance, and once it has ended 31 days ago it falls outside the
        // retention and is purged.
        val completed = workflows.start().also {
            val edit = workflows.task(it)
            workflows.open("alice", edit)
            workflows.complete("alice", edit, "Cancel")
            test.await("instance ${it.id} to complete") { workflows.status(it) == "COMPLETED" }
            workflows.endedDaysAgo(it, 31)
        }
        // Started 60 days ago but never ended, so its age must not make it purgeable.
        val running = workflows.start().also {
            workflows.task(it)
            test.jdbc.update("update WF_WORKFLOW_INSTANCE set START_DATE = START_DATE - interval '60 days' where ID = ?", it.id)
        }
        // 3650 days old, yet FOREVER keeps it.
        val forever = killed("KeptForever", 3650)
        // NO_RETENTION purges it even though it ended today.
        val notKept = killed("NotKept", 0)
        // With its step rows deleted first, the purge must also remove an instance that has no
        // steps.
        val noSteps = killed("NotKept", 0).also { test.jdbc.update("delete from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ?", it.id) }

        purge()

        // A null status means that the instance row no longer exists.
        assertEquals(
            mapOf(recent to "KILLED", completed to null, running to "IN_PROGRESS", forever to "KILLED", notKept to null, noSteps to null),
            listOf(recent, completed, running, forever, notKept, noSteps).associateWith { workflows.status(it) }
        )
    }

    private companion object {
        /**
         * A load id that belongs to no instance in these tests.
         */
        const val OTHER_LOAD = 999_999L
    }
}
