package com.drarara.datahub.runtime.workflow.domain.dataset.summary

import com.drarara.mdm.core.domain.EntityName

/**
 * A summary / human story of the records of a root entity,
 * considered per a workflow data scope.
 *
 */
data class RootEntityRecordSummary(
    val rootEntityName: EntityName,
    /** The first records to surface based on Display Cards */
    val preview: Collection<RecordDisplayCard>,
    val recordCount: Int
) {
    /**
     * Only the first preview card is printed, which keeps the output short whatever the preview
     * size.
     */
    override fun toString(): String {
        return "${javaClass.simpleName}(rootEntityName=$rootEntityName, preview (first)=${preview.firstOrNull()}, recordCount=$recordCount)"
    }
}
