/*
 * Common contract for classes that assemble a WorkflowDataAccessView.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model

interface ViewBuilder {
    fun populateView() : WorkflowDataAccessView
}
