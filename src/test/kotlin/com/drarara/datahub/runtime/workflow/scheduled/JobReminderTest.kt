/*
 * Tests the two reminder services by calling them directly, with the job cron set to NEVER, and
 * counts the e-mails each call sends per recipient. Each test backdates a due date or a task's
 * creation time to put itself past the limit. Several tests call a service twice and check that
 * the second call sends nothing new. Mail is cleared before every test, and killStarted kills any
 * instance still running afterwards, so no reminder carries over from one test to the next. A test
 * that changes alice's notification settings restores them in a finally block.
 */
package com.drarara.datahub.runtime.workflow.scheduled

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettingsId
import com.drarara.datahub.runtime.workflow.service.management.command.ChangeUserNotificationSettingsCommand
import com.drarara.datahub.runtime.workflow.service.notifsettings.UserNotificationSettingsApplicationService
import com.drarara.datahub.runtime.workflow.service.reminders.SendRemindersCommand
import com.drarara.datahub.runtime.workflow.service.reminders.WorkflowReminderApplicationService
import com.drarara.datahub.runtime.workflow.support.TestHost
import com.fasterxml.jackson.databind.node.ObjectNode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.Date

/**
 * The reminder jobs' service calls. In the example, CustomerAuthoring reminds its admins (carol) of an
 * overdue instance, and its Edit task reminds its assignee or candidates (alice, carol) of the due date
 * and after 1440 minutes. The copy AuthoringEscalated sends no due-date reminder and reminds the admins
 * and the DataApprover role (bob), not the candidates, after 60 minutes. The copy AdminsReminded
 * reminds its admins only of the due date.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JobReminderTest {

    /**
     * With cron NEVER, reminders are sent only by the calls in these tests, never by the scheduler
     * during them.
     */
    private val test = TestHost("jobreminders", jobsCron(NEVER) + exampleModelWith(
        "AuthoringEscalated" to { workflow: ObjectNode ->
            workflow.obj("/notificationSettings").put("notifyAdminOnWorkflowDueDate", false)
            val edit = workflow.named("steps", "Edit")
            edit.obj("/workflowDueDateNotificationSettings").put("notifyCandidatesOrAssignee", false)
            edit.obj("/timeLimitNotificationSettings").put("maxDurationMinutes", 60)
                .put("notifyCandidatesOrAssignee", false).put("notifyAdmin", true).put("notifyRole", "DataApprover")
        },
        "AdminsReminded" to { workflow: ObjectNode ->
            workflow.named("steps", "Edit").obj("/workflowDueDateNotificationSettings").put("notifyCandidatesOrAssignee", false)
        }
    ))
    private lateinit var workflows: Workflows
    private lateinit var reminders: WorkflowReminderApplicationService
    /**
     * Holds every instance started through start(), for killStarted to clean up.
     */
    private val started = mutableListOf<WorkflowInstanceId>()

    @BeforeAll
    fun startHost() {
        test.start()
        workflows = Workflows(test)
        reminders = test.service("workflowReminderApplicationService")
    }

    @AfterAll
    fun stopHost() {
        test.stop()
    }

    @BeforeEach
    fun clearMail() {
        // Received mail is kept across tests unless it is purged here, and mails() counts all of
        // it.
        test.mail.purgeEmailFromAllMailboxes()
    }

    /** Ends what a test started, so that no later test sees it. */
    @AfterEach
    fun killStarted() {
        // Only instances still IN_PROGRESS are killed, so those a test already killed or completed
        // are skipped.
        started.filter { workflows.status(it) == "IN_PROGRESS" }.forEach { workflows.kill(it) }
        started.clear()
    }

    private fun start(workflow: String = "CustomerAuthoring", dueDate: Date? = null) =
        workflows.start(workflow, dueDate).also { started += it }

    private fun dueDateReminders() = asInternalUser { reminders.sendWorkflowDueDateReminders(SendRemindersCommand(test.dataLocation)) }

    private fun timeLimitReminders() = asInternalUser { reminders.sendUserTaskTimeLimitReminders(SendRemindersCommand(test.dataLocation)) }

    /** Recipients (user names) of the e-mails received whose subject contains all [parts], with their count. */
    private fun mails(vararg parts: String): Map<String, Int> = test.mail.receivedMessages
        .filter { message -> parts.all { message.subject.contains(it) } }
        .flatMap { message -> message.allRecipients.map { it.toString().substringBefore('@') } }
        .groupingBy { it }.eachCount()

    /**
     * The "#id" part limits the count to this instance's mails, so other instances' reminders are
     * ignored.
     */
    private fun dueDateMails(id: WorkflowInstanceId) = mails("Workflow due on", "#${id.id}")

    private fun timeLimitMails() = mails("Task time limit exceeded")

    /**
     * 3_600_000 ms is one hour, so hoursAgo(1) is the time one hour before now.
     */
    private fun hoursAgo(hours: Long) = Date(System.currentTimeMillis() - hours * 3_600_000)

    private fun createdMinutesAgo(task: StepInstanceId, minutes: Int) {
        // Moves the task's creation time back by the given minutes, so a time limit can pass
        // without waiting.
        test.jdbc.update("update WF_STEP_INSTANCE set USER_TASK_CREATE_DATE = now() - make_interval(mins => ?) where ID = ?", minutes, task.id)
    }

    /**
     * Returns null when the column is null, so assertNotNull checks that the reminder date was
     * written.
     */
    private fun column(sql: String, id: Any) = test.jdbc.queryForObject(sql, Date::class.java, id)

    @Test
    fun `an overdue workflow's admins and its task's candidates get one due-date reminder each`() {
        val id = start(dueDate = hoursAgo(1))
        val edit = workflows.task(id)

        dueDateReminders()
        // The second run sends nothing more, because the reminder dates stamped by the first run
        // mark these reminders as sent.
        dueDateReminders()

        assertEquals(mapOf("alice" to 1, "carol" to 2), dueDateMails(id), "carol as admin and as candidate")
        assertNotNull(column("select LAST_DUE_REMIND_DATE from WF_WORKFLOW_INSTANCE where ID = ?", id.id))
        assertNotNull(column("select USER_TASK_LAST_DUE_REMIND_DATE from WF_STEP_INSTANCE where ID = ?", edit.id))
    }

    @Test
    fun `an assigned task's due-date reminder goes to its assignee alone`() {
        val id = start(dueDate = hoursAgo(1))
        // Once alice has claimed the task, only the assignee is reminded and the candidates are
        // not.
        workflows.claim("alice", workflows.task(id))

        dueDateReminders()

        assertEquals(mapOf("alice" to 1, "carol" to 1), dueDateMails(id), "carol as admin only")
    }

    @Test
    fun `only in-progress overdue workflows whose definition asks for it get due-date reminders`() {
        // Due one hour from now, so not overdue yet.
        val notYetDue = start(dueDate = Date(System.currentTimeMillis() + 3_600_000))
        val noDueDate = start()
        val killed = start(dueDate = hoursAgo(1)).also { workflows.task(it); workflows.kill(it) }
        // AuthoringEscalated turns off both the admins' and the candidates' due-date reminders.
        val notAsked = start("AuthoringEscalated", dueDate = hoursAgo(1))
        val adminsOnly = start("AdminsReminded", dueDate = hoursAgo(1))
        // The killed instance is left out because its task was already created before the kill.
        listOf(notYetDue, noDueDate, notAsked, adminsOnly).forEach { workflows.task(it) }

        dueDateReminders()

        // No id filter here, so any due-date mail from any of the five instances would show up.
        assertEquals(mapOf("carol" to 1), mails("Workflow due on"), "adminsOnly's admin, not the candidates of its Edit task")
    }

    @Test
    fun `a task open past its time limit reminds its candidates once, and its new assignee again`() {
        val edit = workflows.task(start())
        // 1441 minutes is one past the Edit task's 1440-minute limit.
        createdMinutesAgo(edit, 1441)

        timeLimitReminders()
        timeLimitReminders()

        assertEquals(mapOf("alice" to 1, "carol" to 1), timeLimitMails())
        assertNotNull(column("select USER_TASK_LAST_TIM_REMIND_DATE from WF_STEP_INSTANCE where ID = ?", edit.id))

        // Claiming changes the recipients: the third run reminds alice again as assignee, but not
        // carol, who was reminded as a candidate.
        workflows.claim("alice", edit)
        timeLimitReminders()

        assertEquals(mapOf("alice" to 2, "carol" to 1), timeLimitMails())
    }

    @Test
    fun `a time-limit reminder waits for the limit and goes to the recipients the definition names`() {
        // 1439 minutes is still under the 1440-minute limit, so this task sends nothing.
        createdMinutesAgo(workflows.task(start()), 1439)
        // 61 minutes is past AuthoringEscalated's 60-minute limit, which notifies the admin carol
        // and the DataApprover bob.
        createdMinutesAgo(workflows.task(start("AuthoringEscalated")), 61)

        timeLimitReminders()

        assertEquals(mapOf("carol" to 1, "bob" to 1), timeLimitMails(), "the admin and the DataApprover, not the candidate alice")
    }

    @Test
    fun `a user's notification settings decide which kinds of reminder she gets`() {
        val settings = test.service<UserNotificationSettingsApplicationService>("userNotificationSettingsApplicationService")
        // The last flag of the command sets due-date reminders, and the three flags before it stay
        // true.
        fun aliceWants(dueDate: Boolean) = test.asUser("alice") {
            settings.changeUserNotificationSettings(ChangeUserNotificationSettingsCommand(test.dataLocation,
                UserNotificationSettingsId("CustomerApp", User("alice")), true, true, true, dueDate))
        }
        aliceWants(dueDate = false)
        // The finally block restores alice's settings even if an assertion fails, so later tests
        // still see her default.
        try {
            val id = start(dueDate = hoursAgo(1))
            createdMinutesAgo(workflows.task(id), 1441)

            dueDateReminders()
            timeLimitReminders()

            // Carol gets two, as admin and as candidate, and alice none, since she turned off
            // due-date reminders.
            assertEquals(mapOf("carol" to 2), dueDateMails(id))
            // Alice still gets the time-limit reminder, because only the due-date kind was turned
            // off.
            assertEquals(mapOf("alice" to 1, "carol" to 1), timeLimitMails())
        } finally {
            aliceWants(dueDate = true)
        }
    }
}
