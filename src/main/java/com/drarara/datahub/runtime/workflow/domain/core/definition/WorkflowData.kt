/*
 * Pairs two data set handles, authored data and a golden snapshot, as one immutable value.
 */
package com.drarara.datahub.runtime.workflow.domain.core.definition

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle

data class WorkflowData(
    val authoredData: DataSetHandle, val goldenSnapshot: DataSetHandle
)
