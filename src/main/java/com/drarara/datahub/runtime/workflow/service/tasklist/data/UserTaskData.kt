/*
 * Carries one user task row: workflow instance details, the step instance id, task dates and
 * custom data, where the due date and start date may be null.
 */
package com.drarara.datahub.runtime.workflow.service.tasklist.data

import com.drarara.mdm.datahub.dataaccess.DataMap
import java.math.BigInteger
import java.util.Date

class UserTaskData(
    val workflowInstanceId: BigInteger,
    val workflowInitiator: String,
    val workflowDescription: String,
    val workflowPriority: String,
    val workflowStartDate: Date,
    val workflowDueDate: Date?,
    val stepInstanceId: BigInteger,
    val userTaskCreationDate: Date,
    val userTaskStartDate: Date?,
    val userTaskCustomData: DataMap
)
