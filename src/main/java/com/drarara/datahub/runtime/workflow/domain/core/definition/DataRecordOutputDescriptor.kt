/*
 * Pairs a fixed root entity, base filter and source type, and builds DataRecordOutput values that
 * narrow that base filter with an extra condition from the caller.
 */
package com.drarara.datahub.runtime.workflow.domain.core.definition

import com.drarara.datahub.runtime.workflow.domain.dataoutput.DataRecordOutput
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.dataaccess.FilterCondition
import com.drarara.mdm.datahub.dataaccess.SortCriteria
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataAuthoringSourceType

data class DataRecordOutputDescriptor(
  private val rootEntityName: EntityName,
  private val dataRecordCondition: FilterCondition,
  private val dataRecordSourceType: DataAuthoringSourceType
) {
  /**
   * Combines the stored condition with the given one through FilterCondition.and. The default sort
   * is EMPTY_SORT_CRITERIA and the default limit is Integer.MAX_VALUE.
   */
  fun outputOf(condition: FilterCondition, sortCriteria: SortCriteria = SortCriteria.EMPTY_SORT_CRITERIA, limit: Int = Integer.MAX_VALUE): DataRecordOutput =
    DataRecordOutput(
      rootEntityName = rootEntityName,
      dataRecordCondition = FilterCondition.and(dataRecordCondition, condition),
      dataRecordSourceType = dataRecordSourceType,
      sortCriteria = sortCriteria,
      limit = limit
    )
}
