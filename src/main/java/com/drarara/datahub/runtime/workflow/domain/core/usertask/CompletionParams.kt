package com.drarara.datahub.runtime.workflow.domain.core.usertask

import com.drarara.datahub.runtime.workflow.domain.core.CommentAndAttachments
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.params.AbstractParams
import com.drarara.datahub.runtime.workflow.domain.users.User
import java.util.Date

/**
 * Completion parameters.
 *
 * @param workflowPriority the optional new workflow priority
 * @param workflowDueDate the optional new workflow due date
 * @param workflowDescription the optional new workflow description
 * @param commentAndAttachments the comment and attachments uploaded by the user completing the step.
 * @param nextTaskAssignee the next task assignee
 */
class CompletionParams(
    workflowPriority: Priority? = null,
    workflowDueDate: Date? = null,
    workflowDescription: String? = null,
    commentAndAttachments: CommentAndAttachments = CommentAndAttachments.emptyCommentAndAttachments(),
    nextTaskAssignee: User? = null
) : AbstractParams(
    commentAndAttachments,
    workflowPriority,
    workflowDueDate,
    workflowDescription,
    nextTaskAssignee
) {
    /**
     * Overridden equals to take parameters from parent into account.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CompletionParams) return false
        // super compares the fields held by AbstractParams. This class only adds the
        // nextTaskAssignee check.
        if (!super.equals(other)) return false

        if (nextTaskAssignee != other.nextTaskAssignee) return false

        return true
    }

    /**
     * Overridden hashcode to take parameters from parent into account.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        // Mirrors equals: the parent hash is folded with the assignee, and a null assignee counts
        // as 0, so equal params hash equally.
        result = 31 * result + (nextTaskAssignee?.hashCode() ?: 0)
        return result
    }

    /**
     * Copy method to allow override of specific property.
     */
    fun copy(
        workflowPriority: Priority? = null,
        workflowDueDate: Date? = null,
        workflowDescription: String? = null,
        commentAndAttachments: CommentAndAttachments? = null,
        nextTaskAssignee: User? = null
    ): CompletionParams {
        // A null argument keeps the current value, so copy can never clear a field. For example,
        // copy(nextTaskAssignee = null) keeps the existing assignee.
        return CompletionParams(
            workflowPriority ?: this.priority,
            workflowDueDate ?: this.dueDate,
            workflowDescription ?: this.description,
            commentAndAttachments ?: this.commentAndAttachments,
            nextTaskAssignee ?: this.nextTaskAssignee
        )
    }
}
