/*
 * Records a workflow error tied to a step instance and a workflow instance, and optionally to a
 * work item, with a mutable revision number. Equality and hashing depend on errorId alone. Two
 * instances with the same id are equal even when their message, date or revision differ.
 */
package com.drarara.datahub.runtime.workflow.domain.core.error

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId
import java.util.Date

class Error(
    val errorId: ErrorId,
    val errorType: ErrorType,
    val errorMessage: String,
    val errorDate: Date,
    val workItemId: WorkItemId? = null,
    val stepInstanceId: StepInstanceId,
    val workflowInstanceId: WorkflowInstanceId
) {
    /**
     * Stays 0 when the primary constructor is used. The secondary constructor overwrites it after
     * delegating.
     */
    var revisionId: Long = 0

    /**
     * Same parameters as the primary constructor plus revisionId, which is assigned after
     * delegation.
     */
    constructor(
        errorId: ErrorId,
        errorType: ErrorType,
        errorMessage: String,
        errorDate: Date,
        workItemId: WorkItemId? = null,
        stepInstanceId: StepInstanceId,
        workflowInstanceId: WorkflowInstanceId,
        revisionId: Long
    ) : this(errorId, errorType, errorMessage, errorDate, workItemId, stepInstanceId, workflowInstanceId) {
        this.revisionId = revisionId
    }

    // Identity is determined by errorId only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Error

        if (errorId != other.errorId) return false

        return true
    }

    /**
     * Hashes errorId only, matching equals, so changing revisionId does not move an Error inside
     * hash-based collections.
     */
    override fun hashCode(): Int {
        return errorId.hashCode()
    }

    override fun toString(): String {
        return "Error(errorId=$errorId, errorType=$errorType, errorMessage='$errorMessage', errorDate=$errorDate, workItemId=$workItemId, stepInstanceId=$stepInstanceId, workflowInstanceId=$workflowInstanceId, revisionId=$revisionId)"
    }
}
