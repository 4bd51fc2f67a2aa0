package com.drarara.datahub.runtime.workflow.domain.core.usertask

import com.drarara.datahub.runtime.workflow.domain.core.params.AbstractParamsValidationRule
import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService

/**
 * Completion parameters validation rule implementation.
 */
class CompletionParamsValidationRule(
    mimeTypeDetectionService: MimeTypeDetectionService,
    workflowDescriptionSupported: Boolean = false,
    workflowPrioritySupported: Boolean = false,
    workflowDueDateSupported: Boolean = false,
    workflowDueDateRequired: Boolean = false,
    commentSupported: Boolean = false,
    commentRequired: Boolean = false,
    attachmentsSupported: Boolean = false,
    attachmentsRequired: Boolean = false,
    attachmentsMimeTypes: Collection<String> = emptyList(),
    attachmentsMaxFileSize: Int? = null,
    attachmentsMaxFileCount: Int? = null,
    nextTaskAssigneeSupported: Boolean = false,
    nextTaskAssigneeRequired: Boolean = false
) : AbstractParamsValidationRule<CompletionParams>(
    mimeTypeDetectionService,
    workflowDescriptionSupported,
    commentSupported,
    commentRequired,
    workflowPrioritySupported,
    workflowDueDateSupported,
    workflowDueDateRequired,
    attachmentsSupported,
    attachmentsRequired,
    attachmentsMimeTypes,
    attachmentsMaxFileSize,
    attachmentsMaxFileCount,
    nextTaskAssigneeSupported,
    nextTaskAssigneeRequired
) {
    /**
     * Copy method to allow override of specific property.
     */
    fun copy(
        workflowDescriptionSupported: Boolean? = null,
        workflowPrioritySupported: Boolean? = null,
        workflowDueDateSupported: Boolean? = null,
        workflowDueDateRequired: Boolean? = null,
        commentSupported: Boolean? = null,
        commentRequired: Boolean? = null,
        attachmentsSupported: Boolean? = null,
        attachmentsRequired: Boolean? = null,
        attachmentsMimeTypes: Collection<String>? = null,
        attachmentsMaxFileSize: Int? = null,
        attachmentsMaxFileCount: Int? = null,
        nextTaskAssigneeSupported: Boolean? = null,
        nextTaskAssigneeRequired: Boolean? = null
    ): CompletionParamsValidationRule = CompletionParamsValidationRule(
        mimeTypeDetectionService,
        workflowDescriptionSupported ?: this.descriptionSupported,
        workflowPrioritySupported ?: this.prioritySupported,
        workflowDueDateSupported ?: this.dueDateSupported,
        workflowDueDateRequired ?: this.dueDateRequired,
        commentSupported ?: this.commentSupported,
        commentRequired ?: this.commentRequired,
        attachmentsSupported ?: this.attachmentsSupported,
        attachmentsRequired ?: this.attachmentsRequired,
        attachmentsMimeTypes ?: this.attachmentsMimeTypes,
        attachmentsMaxFileSize ?: this.attachmentsMaxFileSize,
        attachmentsMaxFileCount ?: this.attachmentsMaxFileCount,
        nextTaskAssigneeSupported ?: this.nextTaskAssigneeSupported,
        nextTaskAssigneeRequired ?: this.nextTaskAssigneeRequired
    )
}
