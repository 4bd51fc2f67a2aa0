/*
 * Declares lookups of workflow instances, either by a WorkflowInstanceCriteria or by a single
 * WorkflowInstanceId. Every method takes a dataLocationName, and all but the count also take a
 * Locale for the returned data.
 */
package com.drarara.datahub.runtime.workflow.service.management

import com.drarara.commons.util.pagination.DataPage
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.management.criteria.WorkflowInstanceCriteria
import com.drarara.datahub.runtime.workflow.service.management.data.FullWorkflowInstanceData
import com.drarara.datahub.runtime.workflow.service.management.data.WorkflowInstanceData
import java.util.Locale

/**
 * A service dedicated to access workflow instances data from various criteria.
 */
interface WorkflowInstanceQueryService {

    /**
     * Returns one DataPage of summary data for the matches; no parameter of this method sets the
     * page.
     */
    fun workflowInstancesDataOfCriteria(criteria: WorkflowInstanceCriteria, dataLocationName: String, locale: Locale): DataPage<WorkflowInstanceData>

    /**
     * Takes no Locale, since it returns only a number.
     */
    fun countWorkflowInstancesOfCriteria(criteria: WorkflowInstanceCriteria, dataLocationName: String): Long

    /**
     * Returns summary data only; use fullWorkflowInstanceDataOfId when step and task data are
     * needed.
     */
    fun workflowInstanceDataOfId(workflowInstanceId: WorkflowInstanceId, dataLocationName: String, locale: Locale): WorkflowInstanceData

    /**
     * Returns an instance with all its steps/tasks data, using [dataLocationName]
     */
    fun fullWorkflowInstanceDataOfId(workflowInstanceId: WorkflowInstanceId, dataLocationName: String, locale: Locale): FullWorkflowInstanceData


}
