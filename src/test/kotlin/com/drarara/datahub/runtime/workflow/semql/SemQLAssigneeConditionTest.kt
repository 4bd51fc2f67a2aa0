/*
 * Starts a FourEyes workflow from a separate test model as one user and checks that the Review
 * user task gets only the candidates kept by its assignee condition. The TestHost deploys that
 * model for the data location, is started once before all tests and is stopped after them. The
 * per-class lifecycle is what lets these setup and teardown hooks be plain instance methods.
 */
package com.drarara.datahub.runtime.workflow.semql

import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.support.TestHost
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.Locale

/** A user task's assignee condition, a SemQL condition on AssigneeCandidateResolverView, narrows its candidates. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SemQLAssigneeConditionTest {

    /**
     * The model setting points at a classpath resource; the !! makes construction fail at once if
     * that resource is absent.
     */
    private val test = TestHost("semql_assignee", mapOf(
        "datalocation.CustomerHub.model" to javaClass.getResource("/semql/four-eyes-model.json")!!.toExternalForm()
    ))

    @BeforeAll
    fun start() {
        test.start()
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    @Test
    fun `only the users of the role that meet the assignee condition become candidates`() {
        // Both alice and carol hold DataSteward; the condition "Username <> StepInstance.WorkflowInstance.InitiatorName"
        // keeps the one who did not start the workflow.
        val workflowInstanceId = test.asUser("alice") {
            test.service<WorkflowInstanceApplicationService>("workflowInstanceApplicationService").startFromNothing(
                StartWorkflowFromNothingCommand(
                    dataLocationName = test.dataLocation, workflowName = "FourEyes", startEventName = "StartNew",
                    initiatorLocale = Locale.ENGLISH
                )
            )
        }

        var candidates = emptyList<String>()
        // The engine writes the candidates in the background after the start, so the query is
        // repeated until it returns rows. The last result is kept in candidates for the assertion
        // below.
        test.await("the Review task's candidates") {
            candidates = test.jdbc.queryForList(
                """select C.USERNAME from WF_USER_TASK_CANDIDATE C join WF_STEP_INSTANCE S on S.ID = C.STEP_INSTANCE_ID
                   where S.WORKFLOW_INSTANCE_ID = ? and S.STEP_NAME = 'Review'""",
                String::class.java, workflowInstanceId.id
            )
            candidates.isNotEmpty()
        }
        // Comparing the whole list also proves that alice, the initiator, was dropped, not only
        // that carol is present.
        assertEquals(listOf("carol"), candidates)
    }
}
