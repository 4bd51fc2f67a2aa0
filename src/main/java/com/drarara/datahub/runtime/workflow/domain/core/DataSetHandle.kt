/*
 * Identifies a data set by its LoadId, which can also be built from a plain number.
 */
package com.drarara.datahub.runtime.workflow.domain.core

import com.drarara.mdm.core.domain.LoadId

data class DataSetHandle constructor(val loadId: LoadId) {
    constructor(id: Number) : this(LoadId.valueOf(id))
}
