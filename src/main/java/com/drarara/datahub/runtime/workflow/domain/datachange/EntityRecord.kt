/*
 * One record's attribute values together with its entity and id.
 */
package com.drarara.datahub.runtime.workflow.domain.datachange

import com.drarara.mdm.core.domain.EntityName

data class EntityRecord(
    val entityName: EntityName,
    val recordId: EntityRecordId,
    val data: Map<EntityAttribute, Any?>,
)
