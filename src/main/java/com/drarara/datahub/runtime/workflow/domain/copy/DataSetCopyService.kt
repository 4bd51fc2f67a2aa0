/*
 * Declares one operation that copies one data set handle's content into another within the given
 * data scope.
 */
package com.drarara.datahub.runtime.workflow.domain.copy

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope

interface DataSetCopyService {

    fun copyDataSet(from: DataSetHandle, to: DataSetHandle, dataScope: DataScope)
}
