/*
 * Lists the kinds of workflow data access view and decides which of them apply to an entity, given
 * its type and its delete and history settings.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model

import com.drarara.mdm.core.domain.EntityType

import java.util.EnumSet

/**
 * Each type carries the entity types it supports, and MX and MH are limited to the MULTI_PUBS set.
 */
enum class WorkflowDataAccessViewType(
        private val supportedEntityTypes: EnumSet<EntityType>) {
    SAFULL(EntityType.ALL),
    GD(EntityType.ALL),
    GX(EntityType.ALL),
    MX(EntityType.MULTI_PUBS),
    GH(EntityType.ALL),
    MH(EntityType.MULTI_PUBS)
    ;

    fun isSupportedFor(entityType: EntityType): Boolean {
        return supportedEntityTypes.contains(entityType)
    }

    fun isSupportedFor(
            entityType: EntityType,
            enableDelete: Boolean,
            goldenHistoryEnabled: Boolean,
            masterHistoryEnabled: Boolean): Boolean {
        // All four conditions must hold. For example, GX on an entity with delete disabled gives
        // false, and GH needs golden history enabled.
        return isSupportedFor(entityType) &&
                (!isDeletedRecordViewType || enableDelete) &&
                (this != GH || goldenHistoryEnabled) &&
                (this != MH || masterHistoryEnabled)
    }

    /**
     * GX and MX count as deleted-record types, which is why they are gated by enableDelete.
     */
    val isDeletedRecordViewType: Boolean
        get() = this == GX || this == MX
}
