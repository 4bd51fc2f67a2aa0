/*
 * Starts one TestHost for the whole class and checks its container through two looked-up services.
 * One test checks that a query returns the deployed workflow definitions of the host's data
 * location. The other checks that a call naming an unknown data location fails with
 * DataLocationNotFoundException.
 */
package com.drarara.datahub.host

import com.drarara.datahub.runtime.workflow.service.DataLocationNotFoundException
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettingsId
import com.drarara.datahub.runtime.workflow.service.definition.WorkflowDefinitionQueryService
import com.drarara.datahub.runtime.workflow.service.notifsettings.UserNotificationSettingsApplicationService
import com.drarara.datahub.runtime.workflow.support.TestHost
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.Locale

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WorkflowHostTest {

    private val test = TestHost("host")

    @BeforeAll
    fun start() {
        test.start()
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    @Test
    fun `the container from both Blueprint files serves the module's application services`() {
        val definitions = test.service<WorkflowDefinitionQueryService>("workflowDefinitionQueryService")

        val workflows = test.asUser("alice") {
            definitions.deployedWorkflowDefinitionsDataOfDataLocation(test.dataLocation, Locale.ENGLISH)
        }

        // Sorting by name makes the comparison independent of the order in which the service lists
        // the definitions.
        assertEquals(listOf("CustomerAuthoring" to "Customer authoring", "CustomerReview" to "Customer review"),
            workflows.map { it.name to it.label }.sortedBy { it.first })
    }

    @Test
    fun `a service call on an unknown data location fails with DataLocationNotFoundException`() {
        val settings = test.service<UserNotificationSettingsApplicationService>("userNotificationSettingsApplicationService")

        assertThrows(DataLocationNotFoundException::class.java) {
            // The settings id is well formed and only the data-location name is unknown, so the
            // expected exception comes from the name.
            test.asUser("alice") { settings.userNotificationSettingsOfId(UserNotificationSettingsId("CustomerApp", User("alice")), "NoSuchHub") }
        }
    }
}
