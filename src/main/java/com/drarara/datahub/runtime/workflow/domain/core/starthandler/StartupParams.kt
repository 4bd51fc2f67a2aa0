/*
 * Immutable set of optional values a client may supply when starting a workflow, passed unchanged
 * to the AbstractParams base.
 */
package com.drarara.datahub.runtime.workflow.domain.core.starthandler

import com.drarara.datahub.runtime.workflow.domain.core.CommentAndAttachments
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.params.AbstractParams
import com.drarara.datahub.runtime.workflow.domain.users.User
import java.util.Date

/**
 * Every field defaults to null except commentAndAttachments, which starts empty, so
 * StartupParams() with no arguments is valid.
 */
data class StartupParams (
    override val commentAndAttachments: CommentAndAttachments = CommentAndAttachments.emptyCommentAndAttachments(),
    override val priority: Priority? = null,
    override val dueDate: Date? = null,
    override val description: String? = null,
    override val nextTaskAssignee: User? = null
) : AbstractParams(
  commentAndAttachments, priority, dueDate, description, nextTaskAssignee
)
