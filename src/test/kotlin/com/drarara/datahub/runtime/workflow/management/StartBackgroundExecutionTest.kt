/*
 * Drives background execution on a running TestHost. One test builds its own
 * WorkItemsExecutorsManager over a data-location list that the test edits. The other marks work
 * items as locked by named nodes and restarts the host's InactiveNodesPoller. Both tests start
 * workflows through WorkflowInstanceApplicationService, and both tell whether a work item ran by
 * reading from the database whether the Edit step's user task was created.
 */
package com.drarara.datahub.runtime.workflow.management

import com.drarara.datahub.runtime.workflow.adapter.spring.DataLocationTransactionTracker
import com.drarara.datahub.runtime.workflow.adapter.workitemsexec.WorkItemsExecutorsManager
import com.drarara.datahub.runtime.workflow.adapter.workitemsexec.poller.InactiveNodesPoller
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.support.TestHost
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.admin.DataLocationAdminService
import com.drarara.mdm.datahub.admin.HostDataLocationAdminService
import com.drarara.mdm.datahub.events.HostDataLocationEventBus
import com.drarara.platform.noderegistry.service.inactivenodes.HostInactiveNodeIdsProvider
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Job 7's data-location bookkeeping and job 30: the executors follow the data-location list, and
 * work items locked by inactive nodes are released and run. While a test runs, the host's data
 * location is reported not ready, so the container's own executor leaves the queue alone.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StartBackgroundExecutionTest {

    private val test = TestHost("startbackground")
    private val service by lazy { test.service<WorkflowInstanceApplicationService>("workflowInstanceApplicationService") }
    private val hostDataLocations by lazy { test.service<HostDataLocationAdminService>("dataLocationAdminService") }
    private val customerHub by lazy { DataLocationName.valueOf(test.dataLocation) }

    @BeforeAll
    fun start() {
        test.start()
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    @Test
    fun `an executors manager starts and stops executors as the data-location list changes`() {
        // CopyOnWriteArrayList lets the test edit the names while the manager may read them from
        // its own threads.
        val names = CopyOnWriteArrayList<DataLocationName>()
        // Answers from names and reports every location as ready and as having workflows, so only
        // the list decides which executors run.
        val dataLocations = object : DataLocationAdminService {
            override fun getDataLocationNames() = names.toList()
            override fun isReady(dataLocationName: DataLocationName) = true
            override fun modelHasWorkflows(dataLocationName: DataLocationName) = true
        }
        // A fresh bus that only this manager is given, so fireListChanged notifies it and nothing
        // else.
        val eventBus = HostDataLocationEventBus()
        val manager = WorkItemsExecutorsManager(dataLocations, test.service("workQueueApplicationService"),
            test.service("platformStatusProvider"), test.service("currentNodeIdProvider"), test.service("configurationSource"),
            eventBus, test.service("workItemUnlockBackOff"), test.service<DataLocationTransactionTracker>("dataLocationTransactionTracker"))
        withDataLocationNotReady {
            manager.start()
            try {
                // Started before its location is listed, so its first step can only run once the
                // list change starts an executor.
                val first = startWorkflow()
                names += customerHub
                eventBus.fireListChanged()
                test.await("the executor of the added data location to run the first step") { editTaskCreated(first) }

                names.clear()
                eventBus.fireListChanged()
                val second = startWorkflow()
                // Wakes the executors of the data location; with none running, nothing should pick
                // up the second workflow's item.
                manager.notifyWorkItemQueueChanged(test.dataLocation)
                // A fixed wait for a negative check: after 1.5 s the second workflow's Edit task
                // must still be missing.
                Thread.sleep(1500)
                assertFalse(editTaskCreated(second), "the executor of the removed data location still ran")
            } finally {
                // Stopped in finally, so a failed assertion leaves no executor of this manager
                // running.
                manager.stop()
            }
        }
    }

    @Test
    fun `work items locked by an inactive node are released and run, those of active nodes stay locked`() {
        val nodes = test.service<HostInactiveNodeIdsProvider>("inactiveNodeIdsProvider")
        val poller = test.service<InactiveNodesPoller>("inactiveNodesPoller")
        // Both workflows start while the location is not ready, so their first work items stay
        // queued while NODE_ID is rewritten.
        val (dead, alive) = withDataLocationNotReady {
            val ids = startWorkflow() to startWorkflow()
            test.jdbc.update("update WF_WORK_ITEM set NODE_ID = 'node-dead' where WORKFLOW_INSTANCE_ID = ?", ids.first.id)
            test.jdbc.update("update WF_WORK_ITEM set NODE_ID = 'node-2' where WORKFLOW_INSTANCE_ID = ?", ids.second.id)
            ids
        }
        // Only node-dead is reported inactive, so node-2 counts as active and its item should keep
        // its lock.
        nodes.setInactiveNodeIds(listOf("node-dead"))
        try {
            // Restarted, the poller releases at once (then every 30 minutes).
            poller.stop()
            poller.start()
            // The location is ready again by now, so once the poller releases the item, the host's
            // executor can run it.
            test.await("the released work item to run") { editTaskCreated(dead) }
            // The active node's work item still has NODE_ID node-2, so the poller left its lock in
            // place.
            assertEquals(listOf("node-2"), test.jdbc.queryForList("select NODE_ID from WF_WORK_ITEM where WORKFLOW_INSTANCE_ID = ?", String::class.java, alive.id))
        } finally {
            // Reset in finally, so the shared provider reports no inactive nodes to later tests.
            nodes.setInactiveNodeIds(emptyList())
        }
    }

    /**
     * Marks the customer hub not ready for the block and ready again afterwards, even when the
     * block throws, and returns the block's result.
     */
    private fun <R> withDataLocationNotReady(block: () -> R): R {
        hostDataLocations.setReady(customerHub, false)
        try {
            return block()
        } finally {
            hostDataLocations.setReady(customerHub, true)
        }
    }

    private fun startWorkflow(): WorkflowInstanceId = test.asUser("alice") {
        service.startFromNothing(StartWorkflowFromNothingCommand(test.dataLocation, workflowName = "CustomerAuthoring",
            startEventName = "StartNew", initiatorLocale = Locale.ENGLISH))
    }

    /**
     * True when exactly one Edit step instance of the workflow has a user-task create date.
     */
    private fun editTaskCreated(id: WorkflowInstanceId): Boolean = test.jdbc.queryForObject(
        "select count(*) from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = 'Edit' and USER_TASK_CREATE_DATE is not null",
        Int::class.java, id.id) == 1
}
