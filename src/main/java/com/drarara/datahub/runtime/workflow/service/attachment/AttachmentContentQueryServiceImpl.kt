/*
 * Serves attachment content for a step instance or a workflow instance after checking that the
 * current user may see it. Each method runs in a read-only transaction through doInTransaction.
 * Users with workflow admin permission pass; others must be participants of the workflow instance.
 * The attachment is then looked up through JdbcAttachmentDao and mapped to its content plus mime
 * type, and a denied user gets AuthorizationException.
 */
package com.drarara.datahub.runtime.workflow.service.attachment

import com.drarara.datahub.runtime.workflow.adapter.persistence.JdbcAttachmentDao
import com.drarara.datahub.runtime.workflow.domain.core.Attachment
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.AuthorizationException
import com.drarara.datahub.runtime.workflow.service.ObjectNotFoundException
import com.drarara.datahub.runtime.workflow.service.attachment.data.AttachmentContentData
import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.transaction.PlatformTransactionManager
import javax.sql.DataSource

class AttachmentContentQueryServiceImpl(
    platformTransactionManager: PlatformTransactionManager,
    authorizationHandler: AuthorizationHandler,
    blueprintContainer: BlueprintContainer,
    dataSource: DataSource,
    private val jdbcAttachmentDao: JdbcAttachmentDao) : AbstractWorkflowService(platformTransactionManager, authorizationHandler,blueprintContainer,dataSource), AttachmentContentQueryService {


    override fun userTaskAttachmentContentOfId(
        dataLocationName: String,
        stepInstanceId: StepInstanceId,
        attachmentId: String
    ): AttachmentContentData {

        return doInTransaction(dataLocationName,true)
        {
            val hasAdminPermission=authorizationHandler.hasWorkflowAdminPermission(stepInstanceId)
            // The participant check runs only when admin permission is absent. For example, an
            // admin gets true with no participant lookup, while a non-admin who is not a
            // participant gets false.
            val canAccessAttachments= if (!hasAdminPermission)
                authorizationHandler.isWorkflowInstanceParticipant(authorizationHandler.currentAuthenticatedUser(),stepInstanceId) else true

            if(!canAccessAttachments)
            {
                throw AuthorizationException("Cannot access attachment")
            }
            
            // When the DAO returns null for this step and attachment id, an
            // ObjectNotFoundException naming both ids is thrown.
            jdbcAttachmentDao.findAttachment(stepInstanceId, attachmentId)?.toAttachmentContentData() ?: throw ObjectNotFoundException("Attachment not found with id '${attachmentId}' for UserTask with id '${stepInstanceId}'")
        }


    }

    override fun workflowInstanceAttachmentContentOfId(
        dataLocationName: String,
        workflowInstanceId: WorkflowInstanceId,
        attachmentId: String
    ): AttachmentContentData {

        return doInTransaction(dataLocationName,true)
        {
            val hasAdminPermission=authorizationHandler.hasWorkflowAdminPermission(workflowInstanceId)
            // Same rule as the user task path, keyed by workflow instance id instead of step
            // instance id.
            val canAccessAttachments= if (!hasAdminPermission)
                authorizationHandler.isWorkflowInstanceParticipant(authorizationHandler.currentAuthenticatedUser(),workflowInstanceId) else true

            if(!canAccessAttachments)
            {
                throw AuthorizationException("Cannot access attachment")
            }
            
            jdbcAttachmentDao.findAttachment(workflowInstanceId, attachmentId)?.toAttachmentContentData() ?: throw ObjectNotFoundException("Attachment not found with id '${attachmentId}' for WorkflowInstance with id '${workflowInstanceId}'")
        }

    }

    /**
     * A null mime type makes error() throw an IllegalStateException whose message names the file
     * and id. doInTransaction then wraps it in WorkflowEngineException.
     */
    private fun Attachment.toAttachmentContentData(): AttachmentContentData =
            AttachmentContentData(this.content,this.mimeType?:error("Missing mime type for attachment '${this.fileName}' with id '${this.id}'"))
}
