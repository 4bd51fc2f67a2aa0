// Stand-in for the runtime model's CompletionParamsDefinition: which parameters completing a user task
// through a transition accepts or requires.
package com.drarara.mdm.runtime.model.logical.workflow

class CompletionParamsDefinition(
    val workflowDescriptionParamSupported: Boolean = false,
    val workflowPriorityParamSupported: Boolean = false,
    val workflowDueDateParamSupported: Boolean = false,
    val workflowDueDateParamRequired: Boolean = false,
    val commentParamSupported: Boolean = false,
    val commentParamRequired: Boolean = false,
    val attachmentParamSupported: Boolean = false,
    val attachmentParamRequired: Boolean = false,
    val attachmentParamMimeTypes: Collection<String> = emptyList(),
    val attachmentParamMaxFileSize: Int? = null,
    val attachmentParamMaxFileCount: Int? = null,
    val nextTaskAssigneeParamSupported: Boolean = false,
    val nextTaskAssigneeParamRequired: Boolean = false
)
