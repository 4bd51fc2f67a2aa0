/*
 * Describes one query for workflow output records: the root entity, a filter, the source to read,
 * and an optional sort and row limit.
 */
package com.drarara.datahub.runtime.workflow.domain.dataoutput

import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.dataaccess.FilterCondition
import com.drarara.mdm.datahub.dataaccess.SortCriteria
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataAuthoringSourceType

/**
 * By default there is no sorting, and the limit of Integer.MAX_VALUE means no practical cap on
 * rows.
 */
data class DataRecordOutput(
    val rootEntityName: EntityName,
    val dataRecordCondition: FilterCondition,
    val dataRecordSourceType: DataAuthoringSourceType,
    val sortCriteria: SortCriteria = SortCriteria.EMPTY_SORT_CRITERIA,
    val limit: Int = Integer.MAX_VALUE
)
