package com.drarara.datahub.runtime.workflow.domain.core.definition

import com.drarara.datahub.runtime.workflow.domain.core.params.AbstractParamsValidationRule
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.StartupParams
import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService

/**
 * Validation rule for the parameters supplied when starting a workflow
 */
data class StartupParamsValidationRule(
        override val mimeTypeDetectionService: MimeTypeDetectionService,
        override val descriptionSupported: Boolean = false,
        override val commentSupported: Boolean = false,
        override val commentRequired: Boolean = false,
        override val prioritySupported: Boolean = false,
        override val dueDateSupported: Boolean = false,
        override val dueDateRequired: Boolean = false,
        override val attachmentsSupported: Boolean = false,
        override val attachmentsRequired: Boolean = false,
        override val attachmentsMimeTypes:Collection<String> = emptyList(),
        override val attachmentsMaxFileSize:Int? = null,
        override val attachmentsMaxFileCount:Int? = null,
        override val nextTaskAssigneeSupported: Boolean = false,
        override val nextTaskAssigneeRequired: Boolean = false
) : AbstractParamsValidationRule<StartupParams>(
        mimeTypeDetectionService,
        descriptionSupported,
        commentSupported,
        commentRequired,
        prioritySupported,
        dueDateSupported,
        dueDateRequired,
        attachmentsSupported,
        attachmentsRequired,
        attachmentsMimeTypes,
        attachmentsMaxFileSize,
        attachmentsMaxFileCount,
        nextTaskAssigneeSupported,
        nextTaskAssigneeRequired
)
