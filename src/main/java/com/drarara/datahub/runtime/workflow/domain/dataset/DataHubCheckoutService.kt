/*
 * Declares two checkout operations that each take record IDs of a root entity, a data scope, a
 * target data set handle and an initiator name, and return a Long.
 */
package com.drarara.datahub.runtime.workflow.domain.dataset

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.dataaccess.RecordID
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataAuthoringSourceType

/**
 * Checks out records into workflow data sets.
 */
interface DataHubCheckoutService {
    /**
     * Unlike the golden snapshot variant, this one also takes a DataAuthoringSourceType and
     * targets an authored data set.
     */
    fun checkoutAuthoredData(
        recordIds: Collection<RecordID>, rootEntityName: EntityName,
        sourceType: DataAuthoringSourceType, dataScope: DataScope,
        authoredDataSet: DataSetHandle, initiatorName: String): Long

    /**
     * Takes the same inputs as checkoutAuthoredData except for the source type, and targets a
     * golden snapshot data set.
     */
    fun checkoutGoldenSnapshot(
        recordIds: Collection<RecordID>, rootEntityName: EntityName,
        dataScope: DataScope, goldenSnapshotDataSet: DataSetHandle, initiatorName: String): Long

}
