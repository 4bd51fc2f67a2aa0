// Stand-in for the data hub's WorkflowSubmitLoadService: creates the integration load of a workflow
// submit, submits it to an integration job and reports its status.
package com.drarara.mdm.datahub.services.load

import com.drarara.mdm.core.domain.IntegrationJobName
import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.core.domain.LoadStatus
import java.math.BigInteger

interface WorkflowSubmitLoadService {
    fun createWorkflowSubmitLoad(
        dataLocationName: String,
        workflowName: String,
        workflowInstanceId: BigInteger,
        stepName: String,
        stepInstanceId: BigInteger,
        submitUser: String
    ): LoadId

    /** Returns the id of the integration batch. */
    fun submitLoad(loadId: LoadId, job: IntegrationJobName, submitUser: String): BigInteger

    fun integrationLoadStatusOfLoadId(loadId: LoadId): LoadStatus
}
