/*
 * Runs workflow service work inside a Spring transaction bound to a named data location, with a
 * workflow event processor subscribed while it runs. doInTransaction first checks for an
 * authenticated user and sets the data location context. It then fetches and subscribes the
 * processor from the Blueprint container and runs the block under a TransactionTemplate. Its
 * finally step clears the context and unsubscribes, so both last only for that call.
 */
package com.drarara.datahub.runtime.workflow.service

import com.drarara.commons.sql.meta.DBMeta
import com.drarara.commons.sql.meta.DBType
import com.drarara.commons.sql.spring.tx.support.NestedTransactionDefinitionSupport
import com.drarara.commons.util.lang.executeNonNull
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContext
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.service.event.WorkflowEventProcessor
import com.drarara.mdm.infra.security.SecurityContextHolder
import org.osgi.service.blueprint.container.BlueprintContainer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.jdbc.datasource.lookup.DataSourceLookupFailureException
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.DefaultTransactionDefinition
import org.springframework.transaction.support.TransactionTemplate
import javax.sql.DataSource

abstract class AbstractWorkflowService (
    protected val platformTransactionManager:PlatformTransactionManager,
    protected val authorizationHandler: AuthorizationHandler,
    private val blueprintContainer: BlueprintContainer,
    private val dataSource: DataSource
) {

    protected val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Looked up from the data source on every read, and used to pick the transaction propagation
     * behaviour.
     */
    protected val dbType: DBType
        get() = DBMeta.getMeta(dataSource).dbType

    protected fun<R> doInTransaction(dataLocationName:String,
                                     isReadOnly:Boolean=false, stuff: () -> R):R {

        // This check runs before the try block, so its IllegalArgumentException is not wrapped and
        // no context cleanup follows it.
        require(SecurityContextHolder.getSecurityContext().userAuth != null) { "A SecurityContext is required for workflow operations" }

        // Stays null if registration fails, so the finally step only unsubscribes a processor that
        // was actually subscribed.
        var workflowEventProcessor: WorkflowEventProcessor? = null
        try {
            DataLocationContextHolder.setContext(DataLocationContext(dataLocationName));

            workflowEventProcessor=registerEventProcessor()

            val nestedTransactionDefinitionSupport=NestedTransactionDefinitionSupport(dbType)
            val defaultTransactionDefinition=DefaultTransactionDefinition(nestedTransactionDefinitionSupport.getPropagationBehavior())
            defaultTransactionDefinition.isReadOnly=isReadOnly
            return TransactionTemplate(platformTransactionManager, defaultTransactionDefinition).executeNonNull {

                stuff(     )
            }
        }catch (exception:Exception)
        {
            // A data source lookup failure for the name becomes DataLocationNotFoundException, and
            // a WorkflowEngineException passes through unchanged. Anything else, such as an
            // IllegalStateException from the block, is wrapped, using its message or, when that is
            // null, its toString.
            when(exception)
            {
                is DataSourceLookupFailureException   -> throw DataLocationNotFoundException("Failed to find data location with name '${dataLocationName}'",exception)
                is WorkflowEngineException -> throw exception
                else -> throw WorkflowEngineException(exception.message?:exception.toString(),exception)
            }
        }
        finally {

            // Cleared on success and failure alike, so the holder keeps no data location after the
            // call.
            DataLocationContextHolder.clearContext()
            workflowEventProcessor?.let { unregisterEventProcessor(it) }
        }


    }


    private fun registerEventProcessor(): WorkflowEventProcessor
    {
        // Fetched by the WORKFLOW_EVENT_PROCESSOR component name; the cast throws if that
        // component is of another type.
        val workflowEventProcessor=blueprintContainer.getComponentInstance(WORKFLOW_EVENT_PROCESSOR) as WorkflowEventProcessor
        workflowEventProcessor.subscribe()

        return workflowEventProcessor
    }

    private fun unregisterEventProcessor(workflowEventProcessor: WorkflowEventProcessor)
    {
        workflowEventProcessor.unsubscribe()
    }


    companion object {
        const val WORKFLOW_EVENT_PROCESSOR="workflowEventProcessor";
    }
}
