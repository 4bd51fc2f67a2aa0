/*
 * Holds the load, the submitting user and the integration job for a submit work item.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

data class SubmitLoadConfiguration(
    val loadId: Long,
    val submitUser: String,
    val integrationJob: String
) : WorkItemHandlerConfiguration
