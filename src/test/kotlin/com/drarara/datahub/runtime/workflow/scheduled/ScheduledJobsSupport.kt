package com.drarara.datahub.runtime.workflow.scheduled

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.management.UserTaskApplicationService
import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.ClaimCommand
import com.drarara.datahub.runtime.workflow.service.management.command.CompleteCommand
import com.drarara.datahub.runtime.workflow.service.management.command.KillWorkflowInstanceCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import com.drarara.datahub.runtime.workflow.support.TestHost
import com.drarara.mdm.infra.security.SecurityContextHolder
import com.drarara.mdm.infra.security.UserAuth
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.nio.file.Files
import java.util.Date
import java.util.Locale

/** A cron expression that never fires while the tests run: the jobs run only when a test calls them. */
const val NEVER = "0 0 0 1 1 ? 2099"

/** The settings that give the three scheduled jobs of the module the same cron expression. */
fun jobsCron(cron: String) = listOf("purgejobs", "duedatereminder", "usertaskmaxdurationreminder")
    .associate { "config.xdm.workflow.$it.cronSchedule" to cron }

/** Runs [block] as the scheduled jobs run: as the platform's internal user. */
fun <R> asInternalUser(block: () -> R): R {
    SecurityContextHolder.setContextWithUserAuth(UserAuth.drararaAdmin("\$\$internal\$\$"))
    try {
        return block()
    } finally {
        SecurityContextHolder.clearContext()
    }
}

/**
 * The settings that deploy the example model (written to a temporary file) with its CustomerAuthoring
 * workflow changed, or copied under other names and changed, by the function given for each name.
 */
fun exampleModelWith(vararg copies: Pair<String, (ObjectNode) -> Unit>): Map<String, String> {
    val mapper = ObjectMapper()
    val model = TestHost::class.java.classLoader.getResourceAsStream("com/drarara/datahub/host/example-model.json")
        .use { mapper.readTree(it) } as ObjectNode
    val workflows = model["workflows"] as ArrayNode
    val authoring = workflows.first { it["name"].asText() == "CustomerAuthoring" }
    for ((name, change) in copies) {
        if (name == "CustomerAuthoring") change(authoring as ObjectNode)
        else workflows.add((authoring.deepCopy() as ObjectNode).put("name", name).also(change))
    }
    val file = Files.createTempFile("scheduled-model", ".json").also { it.toFile().deleteOnExit() }
    mapper.writeValue(file.toFile(), model)
    return mapOf("datalocation.CustomerHub.model" to file.toAbsolutePath().toString())
}

/** The object at [pointer] (a JSON pointer) under this one. */
fun ObjectNode.obj(pointer: String): ObjectNode = at(pointer) as ObjectNode

/** The step, or the transition, named [name] in the list this node holds under [list]. */
fun ObjectNode.named(list: String, name: String): ObjectNode = this[list].first { it["name"].asText() == name } as ObjectNode

/** Workflow instances of the example model driven through the module's application services. */
class Workflows(private val test: TestHost) {

    private val instances = test.service<WorkflowInstanceApplicationService>("workflowInstanceApplicationService")
    private val tasks = test.service<UserTaskApplicationService>("userTaskApplicationService")
    private val location = test.dataLocation

    /** Starts [workflow] from nothing as alice, from the CustomerApp application. */
    fun start(
        workflow: String = "CustomerAuthoring",
        dueDate: Date? = null,
        priority: String? = null,
        attachments: List<AttachmentData> = emptyList()
    ): WorkflowInstanceId = test.asUser("alice") {
        instances.startFromNothing(StartWorkflowFromNothingCommand(
            dataLocationName = location, startupApplicationName = "CustomerApp", workflowName = workflow,
            startEventName = "StartNew", initiatorLocale = Locale.ENGLISH, dueDate = dueDate, priority = priority,
            attachments = attachments
        ))
    }

    /** The open user task [step] of the instance, once the engine has created it with its candidates. */
    fun task(id: WorkflowInstanceId, step: String = "Edit"): StepInstanceId {
        val sql = """select s.ID from WF_STEP_INSTANCE s where s.WORKFLOW_INSTANCE_ID = ? and s.STEP_NAME = ?
            and s.END_DATE is null and exists (select 1 from WF_USER_TASK_CANDIDATE c where c.STEP_INSTANCE_ID = s.ID)"""
        test.await("task $step of instance ${id.id}") { test.jdbc.queryForList(sql, id.id, step).isNotEmpty() }
        return StepInstanceId(test.jdbc.queryForObject(sql, java.math.BigInteger::class.java, id.id, step)!!)
    }

    fun claim(user: String, task: StepInstanceId) = test.asUser(user) { tasks.claim(ClaimCommand(location, task)) }

    /** Starts the task as [user] (claiming it when unassigned): opens its stepper. */
    fun open(user: String, task: StepInstanceId) = test.asUser(user) { tasks.start(StartCommand(location, task)) }

    fun complete(user: String, task: StepInstanceId, transition: String, attachments: List<AttachmentData> = emptyList()) =
        test.asUser(user) { tasks.complete(CompleteCommand(location, task, transition, attachments = attachments)) }

    /** Kills the instance as carol, the workflow admin, once the engine has no work item left for it. */
    fun kill(id: WorkflowInstanceId) {
        test.await("the work items of instance ${id.id}") {
            test.jdbc.queryForObject("select count(*) from WF_WORK_ITEM where WORKFLOW_INSTANCE_ID = ?", Int::class.java, id.id) == 0
        }
        test.asUser("carol") { instances.killWorkflowInstance(KillWorkflowInstanceCommand(location, id)) }
    }

    fun status(id: WorkflowInstanceId): String? = test.status(id)

    /** Moves the instance's end date [days] days back. */
    fun endedDaysAgo(id: WorkflowInstanceId, days: Int) {
        test.jdbc.update("update WF_WORKFLOW_INSTANCE set END_DATE = END_DATE - make_interval(days => ?) where ID = ?", days, id.id)
    }
}
