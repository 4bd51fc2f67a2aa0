package com.drarara.datahub.runtime.workflow.domain.core.params

import com.drarara.datahub.runtime.workflow.domain.core.CommentAndAttachments
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.users.User
import java.util.Date

/**
 * Represents the common part of all the Params VOs.
 */
abstract class AbstractParams(
    /**
     * The comment and attachments optionally provided by the user.
     */
    open val commentAndAttachments: CommentAndAttachments,
    /**
     * The optional priority.
     */
    open val priority: Priority?,
    /**
     * The optional due date.
     */
    open val dueDate: Date?,
    /**
     * The optional description.
     */
    open val description: String?,
    /**
     * The user to assign the next task to, if any.
     */
    open val nextTaskAssignee: User?
) {
    /**
     * Compares only the five common fields and accepts any AbstractParams, so instances of two
     * different subclasses with the same common values are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AbstractParams) return false

        if (commentAndAttachments != other.commentAndAttachments) return false
        if (priority != other.priority) return false
        if (dueDate != other.dueDate) return false
        if (description != other.description) return false
        if (nextTaskAssignee != other.nextTaskAssignee) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal instances hash equally; a null field contributes 0.
     */
    override fun hashCode(): Int {
        var result = commentAndAttachments.hashCode()
        result = 31 * result + (priority?.hashCode() ?: 0)
        result = 31 * result + (dueDate?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (nextTaskAssignee?.hashCode() ?: 0)
        return result
    }
}
