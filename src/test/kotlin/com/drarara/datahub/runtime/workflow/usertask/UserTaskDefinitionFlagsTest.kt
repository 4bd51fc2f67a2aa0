/*
 * Checks on the approval test model what the flags of a task definition change: assignment to a
 * lone candidate, whether release is allowed, and which notifications are sent. Each test creates
 * a task of the Approval or Quiet workflow through UserTasks, then reads its assignee and the
 * mails the host's SMTP server received. The mailboxes are purged before each test because the
 * server is shared by the whole class.
 */
package com.drarara.datahub.runtime.workflow.usertask

import com.drarara.datahub.runtime.workflow.service.RequestNotAllowedException
import com.drarara.datahub.runtime.workflow.service.management.command.AssignCommand
import com.drarara.datahub.runtime.workflow.service.management.command.ReleaseCommand
import com.drarara.datahub.runtime.workflow.support.TestHost
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/**
 * What a task definition's flags change, on the test model usertask/approval-model.json: Approve has
 * one candidate (bob), assignee notifications only, and no release; Look (alice, carol) has no
 * notifications and allows release.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UserTaskDefinitionFlagsTest {

    private val test = TestHost("taskflags", mapOf(
        "datalocation.CustomerHub.model" to checkNotNull(javaClass.getResource("/usertask/approval-model.json")).toExternalForm(),
        "datalocation.CustomerHub.sql" to null
    ))
    private val tasks = UserTasks(test)
    private val dl = test.dataLocation

    @BeforeAll
    fun start() {
        test.start()
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    @BeforeEach
    fun clearMail() {
        test.mail.purgeEmailFromAllMailboxes()
    }

    @Test
    fun `a task with a single candidate is assigned to it, which is e-mailed as the assignee`() {
        val task = tasks.create("Approval", "Approve")

        assertEquals("bob", tasks.column(task, "USER_TASK_ASSIGNEE"))
        // Exactly one mail: the assignee mail to bob, and no candidate mail, since Approve sends
        // only assignee notifications.
        assertEquals(listOf("bob@example.com" to "[Customer Management] Task assigned to you: Approve"), tasks.mails(1).map { it.to to it.subject })
    }

    @Test
    fun `a task that does not allow release refuses it to its assignee and to workflow admins`() {
        // Waits for the assignment mail first, so it cannot arrive in the middle of the release
        // checks.
        val task = tasks.create("Approval", "Approve").also { tasks.mails(1) }

        for (user in listOf("bob", "carol")) {
            // The assignee bob and the admin carol get the same refusal.
            val error = assertThrows<RequestNotAllowedException> { test.asUser(user) { tasks.service.release(ReleaseCommand(dl, task)) } }
            assertEquals("UserTask does not allow release by assignee", error.message)
        }
        // Both refused releases leave bob assigned.
        assertEquals("bob", tasks.column(task, "USER_TASK_ASSIGNEE"))
    }

    @Test
    fun `a task with notifications turned off e-mails nobody`() {
        val task = tasks.create("Quiet", "Look")

        test.asUser("carol") { tasks.service.assign(AssignCommand(dl, task, "alice")) }
        test.asUser("alice") { tasks.service.release(ReleaseCommand(dl, task)) }

        assertEquals(null, tasks.column(task, "USER_TASK_ASSIGNEE"))
        // Neither the assignment nor the release sent any mail.
        assertEquals(0, test.mail.receivedMessages.size)
    }
}
