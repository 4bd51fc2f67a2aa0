// Stand-in for the data hub's DeleteScope: which records of an entity, in a data location and load,
// a deletion applies to.
package com.drarara.mdm.datahub.services.delete

import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.datahub.dataaccess.FilterCondition

data class DeleteScope(
    val dataLocation: DataLocationName,
    val recordType: RecordType,
    val loadId: LoadId,
    val entity: EntityName,
    val selection: FilterCondition
) {
    enum class RecordType { GOLDEN, MASTER }

    class Builder {
        private var dataLocation: DataLocationName? = null
        private var recordType: RecordType? = null
        private var loadId: LoadId? = null
        private var entity: EntityName? = null
        private var selection: FilterCondition = FilterCondition.TRUE

        fun dataLocation(dataLocation: DataLocationName): Builder = apply { this.dataLocation = dataLocation }
        fun recordType(recordType: RecordType): Builder = apply { this.recordType = recordType }
        fun loadId(loadId: LoadId): Builder = apply { this.loadId = loadId }
        fun entity(entity: EntityName): Builder = apply { this.entity = entity }
        fun selection(selection: FilterCondition): Builder = apply { this.selection = selection }

        fun build(): DeleteScope = DeleteScope(
            checkNotNull(dataLocation) { "A delete scope needs a data location" },
            checkNotNull(recordType) { "A delete scope needs a record type" },
            checkNotNull(loadId) { "A delete scope needs a load id" },
            checkNotNull(entity) { "A delete scope needs an entity" },
            selection
        )
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
