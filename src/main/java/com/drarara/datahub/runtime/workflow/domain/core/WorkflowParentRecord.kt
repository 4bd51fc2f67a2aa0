package com.drarara.datahub.runtime.workflow.domain.core

/**
 * Holds the relevant information of the parent record for a child workflow.
 */
data class WorkflowParentRecord(
    val entityName: String,
    val recordId: Map<String, Any>,
    val oneToManyRefExpression: String
)
