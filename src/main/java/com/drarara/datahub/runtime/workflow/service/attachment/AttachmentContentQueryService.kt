/*
 * Reads the content of one attachment, belonging either to a user task step or to a workflow
 * instance, within a named data location.
 */
package com.drarara.datahub.runtime.workflow.service.attachment

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.WorkflowEngineException
import com.drarara.datahub.runtime.workflow.service.attachment.data.AttachmentContentData

interface AttachmentContentQueryService {

    /**
     * Failures are declared as WorkflowEngineException for Java callers.
     */
    @Throws(WorkflowEngineException::class)
    fun userTaskAttachmentContentOfId(dataLocationName: String,  stepInstanceId: StepInstanceId, attachmentId:String): AttachmentContentData
    @Throws(WorkflowEngineException::class)
    fun workflowInstanceAttachmentContentOfId(dataLocationName: String, workflowInstanceId: WorkflowInstanceId, attachmentId:String):AttachmentContentData

}
