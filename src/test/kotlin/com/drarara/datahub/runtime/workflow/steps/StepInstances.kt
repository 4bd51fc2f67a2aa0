package com.drarara.datahub.runtime.workflow.steps

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.management.UserTaskApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.CompleteCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartCommand
import com.drarara.datahub.runtime.workflow.support.TestHost
import java.math.BigDecimal

// For the step tests: the step instances of a workflow instance (WF_STEP_INSTANCE), and user tasks done.

/** The latest instance of step [name] in [wf], or null. */
fun TestHost.step(wf: WorkflowInstanceId, name: String): Map<String, Any?>? =
    jdbc.queryForList(
        "select * from WF_STEP_INSTANCE where WORKFLOW_INSTANCE_ID = ? and STEP_NAME = ? order by SEQUENCE_COUNTER desc",
        wf.id, name
    ).firstOrNull()

/** Waits until the latest instance of step [name] in [wf] meets [condition]; returns it. */
fun TestHost.awaitStep(wf: WorkflowInstanceId, name: String, condition: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
    await("step $name of workflow $wf") { step(wf, name)?.let(condition) ?: false }
    return step(wf, name)!!
}

/** Waits until the user task [name] of [wf] is created. */
fun TestHost.awaitTask(wf: WorkflowInstanceId, name: String) = awaitStep(wf, name) { it["USER_TASK_CREATE_DATE"] != null }

/** Waits until step [name] of [wf] has ended. */
fun TestHost.awaitEnded(wf: WorkflowInstanceId, name: String) = awaitStep(wf, name) { it["END_DATE"] != null }

fun TestHost.candidates(step: Map<String, Any?>): Set<String> =
    jdbc.queryForList("select USERNAME from WF_USER_TASK_CANDIDATE where STEP_INSTANCE_ID = ?", String::class.java, step["ID"]).toSet()

fun stepId(step: Map<String, Any?>) = StepInstanceId(step["ID"] as BigDecimal)

/**
 * Once the user task [name] of [wf] is created, [user] starts it, runs [edit] on its current data set
 * (the load id), as the stepper would, and completes it through [transition]. Returns the task.
 */
fun TestHost.completeTask(wf: WorkflowInstanceId, name: String, transition: String, user: String, edit: (Any?) -> Unit = {}): Map<String, Any?> {
    val task = awaitTask(wf, name)
    val tasks = service<UserTaskApplicationService>("userTaskApplicationService")
    asUser(user) {
        tasks.start(StartCommand(dataLocation, stepId(task)))
        edit(task["CURR_DATASET_LOAD_ID"])
        tasks.complete(CompleteCommand(dataLocation, stepId(task), transition))
    }
    return task
}
