/*
 * Checks the e-mails that user-task events send, as received by the host's GreenMail server:
 * recipients, subjects, text and filled templates. Tests create Edit tasks of the example model
 * through UserTasks, act on them as alice or carol, then read mails with tasks.mails(n). In these
 * tests mails(n) returns every mail received so far once n have arrived. Mailboxes are purged
 * before each test, and newTask also purges the creation mails, so the counts in a test cover only
 * what it triggers. The last test changes alice's notification settings and restores them in
 * finally, because the host and its users are shared by the class.
 */
package com.drarara.datahub.runtime.workflow.usertask

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettings
import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettingsId
import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.AssignCommand
import com.drarara.datahub.runtime.workflow.service.management.command.ChangeUserNotificationSettingsCommand
import com.drarara.datahub.runtime.workflow.service.management.command.ClaimCommand
import com.drarara.datahub.runtime.workflow.service.management.command.RefreshCandidatesCommand
import com.drarara.datahub.runtime.workflow.service.management.command.ReleaseCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.service.notifsettings.UserNotificationSettingsApplicationService
import com.drarara.datahub.runtime.workflow.scheduled.exampleModelWith
import com.drarara.datahub.runtime.workflow.scheduled.named
import com.drarara.datahub.runtime.workflow.scheduled.obj
import com.drarara.datahub.runtime.workflow.support.TestHost
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.Locale

/** E-mails of user-task events, as received by the test host's SMTP server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UserTaskNotificationsTest {

    // Custom greetings for alice (en) and carol (fr). The copy ApproverAuthoring starts with a next
    // task assignee, and its Edit task has a single candidate, bob (DataApprover).
    private val test = TestHost("tasknotify", mapOf(
        "translation.en.NotificationMessage_greetings" to "Hi <messageRecipient>!",
        "translation.fr.NotificationMessage_greetings" to "Bonjour <messageRecipient>,"
    ) + exampleModelWith("ApproverAuthoring" to { workflow ->
        workflow.named("steps", "StartNew").obj("/startupContextDefinition/startupParamsDefinition")
            .put("nextTaskAssigneeParamSupported", true)
        workflow.named("steps", "Edit").put("assigneeRequiredRole", "DataApprover")
    }))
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

    /** A new Edit task, once its creation mails to alice and carol are in (then cleared). */
    private fun newTask(): StepInstanceId = tasks.create().also {
        // Waits for both creation mails before purging, so that a late one cannot arrive after the
        // purge and be counted by the test.
        tasks.mails(2)
        test.mail.purgeEmailFromAllMailboxes()
    }

    /**
     * The workflow instance id, as it appears after # in the mail text.
     */
    private fun workflowNumber(task: StepInstanceId) = tasks.column(task, "WORKFLOW_INSTANCE_ID").toString()

    /** No placeholder of the template or the messages bundle is left unfilled. */
    private fun assertFilled(mail: UserTasks.Mail) =
        assertNull(Regex("\\{\\w+}|NotificationMessage_|(<|&lt;)(applicationTitle|messageRecipient|workflow\\w+|userTask\\w+|remaining\\w+)(>|&gt;)").find(mail.html), mail.html)

    @Test
    fun `a new task e-mails its candidates a readable message`() {
        val task = tasks.create()

        // One mail per candidate, alice's first and carol's second.
        val mails = tasks.mails(2)

        assertEquals(listOf("alice@example.com", "carol@example.com"), mails.map { it.to })
        assertEquals(setOf("[Customer Management] New task for you: Edit the customer"), mails.map { it.subject }.toSet())
        val workflow = workflowNumber(task)
        listOf(
            "Customer Management",
            "You are a candidate for the task Edit the customer of the workflow Customer authoring #$workflow.",
            "Workflow #$workflow", "Description: New customer", "Initiated by: Alice Steward", "Priority: Normal",
            "Open My Tasks", "Manage my notifications"
        ).forEach { assertTrue(it in mails[0].text, "'$it' in: ${mails[0].text}") }
        // Checks both mails for leftover placeholders.
        mails.forEach(::assertFilled)
        // The settings link is built from the data location and the CustomerApp application.
        assertTrue("href=\"http://localhost:8080/mdm-app/$dl/CustomerApp/mytasks/notification-settings\"" in mails[0].html, mails[0].html)
    }

    @Test
    fun `a new task's single candidate is e-mailed when the requested assignee is not a candidate`() {
        // alice requests herself as the next assignee, but bob is Edit's only candidate in this
        // copy, so the new-task mail goes to bob alone.
        test.asUser("alice") {
            test.service<WorkflowInstanceApplicationService>("workflowInstanceApplicationService").startFromNothing(
                StartWorkflowFromNothingCommand(dl, workflowName = "ApproverAuthoring", startEventName = "StartNew",
                    initiatorLocale = Locale.ENGLISH, nextTaskAssignee = "alice"))
        }

        val mail = tasks.mails(1).single()
        assertEquals("bob@example.com" to "[Customer Management] New task for you: Edit the customer", mail.to to mail.subject)
    }

    @Test
    fun `custom translations of the settings replace the bundle's text in the recipient's language`() {
        tasks.create()

        // Destructures in the recipient order of the mails: alice's mail first, carol's second.
        val (alice, carol) = tasks.mails(2)

        assertTrue("Hi Alice Steward!" in alice.text, alice.text)
        // Only the greeting is replaced in carol's mail; other text such as Open My Tasks still
        // comes from the bundle.
        assertTrue("Bonjour Carol Admin," in carol.text && "Open My Tasks" in carol.text, carol.text)
    }

    @Test
    fun `assignment changes e-mail the new assignee with the task's records, every candidate on release, nobody on a claim`() {
        val task = newTask()
        // Each card is a name and an address, split at the last space into the NAME and EMAIL
        // columns.
        val cards = listOf("Acme Corp info@acme.example", "Beta Ltd info@beta.example", "Gamma Inc info@gamma.example")
        // Inserts customers 1 to 3 into the task's current load.
        cards.forEachIndexed { i, card ->
            test.jdbc.update("insert into SA_CUSTOMER (B_LOADID, B_CLASSNAME, CUSTOMER_ID, NAME, EMAIL) values (?, 'Customer', ?, ?, ?)",
                tasks.column(task, "CURR_DATASET_LOAD_ID"), i + 1, card.substringBeforeLast(' '), card.substringAfterLast(' '))
        }

        test.asUser("carol") { tasks.service.assign(AssignCommand(dl, task, "alice")) }
        val assigned = tasks.mails(1).single()
        assertEquals("alice@example.com" to "[Customer Management] Task assigned to you: Edit the customer", assigned.to to assigned.subject)
        // The mail lists records and ends the list with +1 more, so exactly two of the three cards
        // appear in the text.
        assertTrue("has been assigned to you. Records " in assigned.text && " +1 more Workflow #" in assigned.text, assigned.text)
        assertEquals(2, cards.count { it in assigned.text }, assigned.text)
        assertFilled(assigned)

        test.asUser("alice") { tasks.service.release(ReleaseCommand(dl, task)) }
        // mails(3) still includes the assignment mail, which is removed here to leave the two
        // release mails.
        val released = tasks.mails(3) - assigned
        assertEquals(listOf("alice@example.com", "carol@example.com"), released.map { it.to })
        assertEquals(setOf("[Customer Management] New task for you: Edit the customer"), released.map { it.subject }.toSet())

        // The claim sends nothing, so the total stays at three.
        test.asUser("alice") { tasks.service.claim(ClaimCommand(dl, task)) }
        assertEquals(3, test.mail.receivedMessages.size)
    }

    @Test
    fun `refreshed candidates e-mail only the users added`() {
        val task = newTask()
        // Removing alice's candidate row makes her the only user the refresh adds.
        test.jdbc.update("delete from WF_USER_TASK_CANDIDATE where STEP_INSTANCE_ID = ? and USERNAME = 'alice'", task.id)

        test.asUser("carol") { tasks.service.refreshCandidates(RefreshCandidatesCommand(dl, task)) }

        val mail = tasks.mails(1).single()
        assertEquals("alice@example.com" to "[Customer Management] New task for you: Edit the customer", mail.to to mail.subject)
        assertEquals(1, test.mail.receivedMessages.size)
    }

    @Test
    fun `a user's notification settings turn off one kind of mail for that user`() {
        val settings = test.service<UserNotificationSettingsApplicationService>("userNotificationSettingsApplicationService")
        val alice = UserNotificationSettingsId("CustomerApp", User("alice"))
        test.asUser("alice") {
            // Turns off candidate and workflow-due-date mails for alice and keeps the assignee and
            // time-limit mails on.
            settings.changeUserNotificationSettings(ChangeUserNotificationSettingsCommand(dl, alice, enableCandidateNotifications = false,
                enableAssigneeNotifications = true, enableUserTaskTimeLimitNotifications = true, enableWorkflowDueDateNotifications = false))
        }
        try {
            // Reads the settings back to check that they were stored as given, with the flags in
            // the same order as the command.
            assertEquals(UserNotificationSettings(alice, false, true, true, false),
                test.asUser("alice") { settings.userNotificationSettingsOfId(alice, dl) }.get())

            val task = tasks.create()
            // Only carol gets the new-task mail, because alice has candidate mails turned off.
            assertEquals(listOf("carol@example.com"), tasks.mails(1).map { it.to })
            test.asUser("carol") { tasks.service.assign(AssignCommand(dl, task, "alice")) }
            // mails(2) returns carol's creation mail again, together with the assignee mail to
            // alice. A total of two shows that nothing else was sent.
            assertEquals(listOf("alice@example.com" to "[Customer Management] Task assigned to you: Edit the customer", "carol@example.com" to "[Customer Management] New task for you: Edit the customer"),
                tasks.mails(2).map { it.to to it.subject })
            assertEquals(2, test.mail.receivedMessages.size)
        } finally {
            // Turns all four flags back on so that later tests on the shared host mail alice as
            // usual.
            test.asUser("alice") {
                settings.changeUserNotificationSettings(ChangeUserNotificationSettingsCommand(dl, alice, true, true, true, true))
            }
        }
    }
}
