package com.drarara.datahub.runtime.workflow.domain.datachange

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle

/**
 * targetDataSet is given apart from the oldDataSet and newDataSet carried by the changes.
 */
interface ApplyDataSetChangesService {

    /**
     * Applies the dataSetChanges on the targetDataSet
     */
    fun applyChanges(dataSetChanges: DataSetChanges, targetDataSet: DataSetHandle)

}
