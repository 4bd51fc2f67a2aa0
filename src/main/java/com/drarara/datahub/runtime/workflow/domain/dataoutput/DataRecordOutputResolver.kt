/*
 * Finds the record IDs that match a data record output.
 */
package com.drarara.datahub.runtime.workflow.domain.dataoutput

import com.drarara.mdm.datahub.dataaccess.RecordID

interface DataRecordOutputResolver {

    fun resolve(dataRecordOutput: DataRecordOutput): Collection<RecordID>

}
