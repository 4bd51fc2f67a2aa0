/*
 * Bundles a data location, a step instance id, a required transition and optional task details
 * into one immutable value.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import java.util.Date

/**
 * Only the first three arguments are required; the others default to null or an empty attachment
 * list.
 */
data class CompleteCommand (
    override val dataLocationName: String,
    override val stepInstanceId: StepInstanceId,
    val transition: String,
    val description: String? = null,
    val priority: String? = null,
    val dueDate: Date? = null,
    val comment: String? = null,
    val attachments: List<AttachmentData> = emptyList(),
    val nextTaskAssignee: String? = null
) : AbstractUserTaskCommand(dataLocationName, stepInstanceId)
