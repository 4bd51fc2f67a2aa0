package com.drarara.datahub.runtime.workflow.usertask

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.service.management.UserTaskApplicationService
import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.support.TestHost
import jakarta.mail.Multipart
import jakarta.mail.Part
import org.apache.commons.text.StringEscapeUtils
import java.math.BigDecimal
import java.util.Date
import java.util.Locale

/** User tasks of workflows that [test] starts from nothing as alice, by default the Edit task of CustomerAuthoring (candidates alice and carol). */
class UserTasks(private val test: TestHost) {

    val service get() = test.service<UserTaskApplicationService>("userTaskApplicationService")

    /** Starts a workflow and returns the id of its first user task once the executor created it. */
    fun create(workflow: String = "CustomerAuthoring", task: String = "Edit", priority: String? = null, dueDate: Date? = null): StepInstanceId {
        val workflowId = test.asUser("alice") {
            test.service<WorkflowInstanceApplicationService>("workflowInstanceApplicationService").startFromNothing(
                StartWorkflowFromNothingCommand(test.dataLocation, workflowName = workflow, startEventName = "StartNew",
                    initiatorLocale = Locale.ENGLISH, description = "New customer", priority = priority, dueDate = dueDate))
        }
        var id: BigDecimal? = null
        test.await("the $task task of workflow ${workflowId.id}") {
            id = test.jdbc.queryForList("select ID from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = ? and USER_TASK_CREATE_DATE is not null",
                BigDecimal::class.java, workflowId.id, task).singleOrNull()
            id != null
        }
        return StepInstanceId(id!!)
    }

    /** A column of the task's WF_STEP_INSTANCE row. */
    fun column(task: StepInstanceId, column: String): Any? =
        test.jdbc.queryForList("select $column from WF_STEP_INSTANCE where ID = ?", task.id).single()[column]

    fun candidates(task: StepInstanceId): Set<String> =
        test.jdbc.queryForList("select USERNAME from WF_USER_TASK_CANDIDATE where STEP_INSTANCE_ID = ?", String::class.java, task.id).toSet()

    /** A received mail: recipient, subject and HTML body. */
    data class Mail(val to: String, val subject: String, val html: String) {
        /** The body's text: tags and comments dropped, entities decoded, white space collapsed. */
        val text get() = StringEscapeUtils.unescapeHtml4(html.replace(Regex("<!--.*?-->|<[^>]+>", RegexOption.DOT_MATCHES_ALL), " ")).replace(Regex("\\s+"), " ")
    }

    /** The mails the SMTP server received, once there are at least [count], sorted by recipient. */
    fun mails(count: Int): List<Mail> {
        test.mail.waitForIncomingEmail(10_000, count)
        return test.mail.receivedMessages.map { Mail(it.allRecipients.single().toString(), it.subject, html(it)!!) }.sortedBy { it.to }
    }

    private fun html(part: Part): String? = when (val content = part.content) {
        is Multipart -> (0 until content.count).firstNotNullOfOrNull { html(content.getBodyPart(it)) }
        is String -> content.takeIf { part.isMimeType("text/html") }
        else -> null
    }
}
