// Stand-in for the runtime model's StartupParamsDefinition: which parameters starting a workflow accepts
// or requires.
package com.drarara.mdm.runtime.model.logical.workflow

class StartupParamsDefinition(
    val descriptionParamSupported: Boolean = false,
    val commentParamSupported: Boolean = false,
    val commentParamRequired: Boolean = false,
    val priorityParamSupported: Boolean = false,
    val dueDateParamSupported: Boolean = false,
    val dueDateParamRequired: Boolean = false,
    val attachmentParamSupported: Boolean = false,
    val attachmentParamRequired: Boolean = false,
    val attachmentParamMimeTypes: Collection<String> = emptyList(),
    val attachmentParamMaxFileSize: Int? = null,
    val attachmentParamMaxFileCount: Int? = null,
    val nextTaskAssigneeParamSupported: Boolean = false,
    val nextTaskAssigneeParamRequired: Boolean = false
)
