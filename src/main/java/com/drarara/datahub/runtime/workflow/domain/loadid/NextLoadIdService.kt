/*
 * Contract that hands out the next LoadId each time nextLoadId is called.
 */
package com.drarara.datahub.runtime.workflow.domain.loadid

import com.drarara.mdm.core.domain.LoadId

interface NextLoadIdService {
    fun nextLoadId(): LoadId
}
