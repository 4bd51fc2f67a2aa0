/*
 * Work item configuration naming the load and batch that a monitor polls.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

data class IntegrationBatchMonitorConfiguration(
    val loadId: Long,
    val batchId: Long
) : WorkItemHandlerConfiguration
