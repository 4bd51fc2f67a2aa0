/*
 * Declares one operation that marks an entity's records in a data set for deletion. The records
 * are selected by a filter condition. The call records a delete type and author within the given
 * workflow data scope and returns nothing.
 */
package com.drarara.datahub.runtime.workflow.domain.delete

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.dataaccess.FilterCondition

interface EntityRecordsUpdateService {

    fun markEntityRecordsForDeletion(entityName: EntityName,
                                     dataSet: DataSetHandle,
                                     filterCondition: FilterCondition,
                                     deleteType: String,
                                     deleteAuthor: String,
                                     workflowDataScope: DataScope)

}
