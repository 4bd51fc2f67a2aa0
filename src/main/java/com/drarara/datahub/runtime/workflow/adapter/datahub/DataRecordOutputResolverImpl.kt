package com.drarara.datahub.runtime.workflow.adapter.datahub

import com.drarara.datahub.runtime.workflow.domain.dataoutput.DataRecordOutput
import com.drarara.datahub.runtime.workflow.domain.dataoutput.DataRecordOutputResolver
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.dataaccess.DataAccessContext
import com.drarara.mdm.datahub.dataaccess.DataQueryService
import com.drarara.mdm.datahub.dataaccess.ExpressionSet
import com.drarara.mdm.datahub.dataaccess.QueryContext
import com.drarara.mdm.datahub.dataaccess.RecordID

/**
 * Implementation of [DataRecordOutputResolver]
 */
class DataRecordOutputResolverImpl(
        private val dataQueryService: DataQueryService
) : DataRecordOutputResolver {

    /**
     * Resolved from the current data location context on each call, not once per instance.
     */
    private val dLocName: DataLocationName
        get() = DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName)

    /**
     * Returns the IDs of the rows matching the output's condition, in the order of its sort criteria,
     * from offset 0 up to its limit. Rows without a record ID are dropped, so the result may hold
     * fewer IDs than rows.
     */
    override fun resolve(dataRecordOutput: DataRecordOutput): Collection<RecordID> {

        val rows = dataQueryService.queryForList(
                QueryContext.create(dataAccessContext(dataRecordOutput)),
                ExpressionSet.EMPTY_EXPRESSION_SET,
                dataRecordOutput.dataRecordCondition,
                dataRecordOutput.sortCriteria,
                0, dataRecordOutput.limit
        )

        return rows.mapNotNull { it.recordID() }

    }

    private fun dataAccessContext(dataRecordOutput: DataRecordOutput) : DataAccessContext {
        return DataAccessContext.getContext(
                dLocName,
                dataRecordOutput.rootEntityName,
                dataRecordOutput.dataRecordSourceType.viewType
        )
    }

}
