// Stand-in for the platform's DataAccessViewType: the record views of an entity that data access can
// read, each available for a set of entity types.
package com.drarara.mdm.core.domain

import java.util.EnumSet

enum class DataAccessViewType(private val supportedEntityTypes: EnumSet<EntityType>) {
    /** Source authoring records of a load. */
    SA4L(EntityType.ALL),
    /** Source authoring records of all loads. */
    SAFULL(EntityType.ALL),
    /** Golden records. */
    GD(EntityType.ALL),
    /** Deleted golden records. */
    GX(EntityType.ALL),
    /** Golden record history. */
    GH(EntityType.ALL),
    /** Master records. */
    MD(EntityType.MULTI_PUBS),
    /** Deleted master records. */
    MX(EntityType.MULTI_PUBS),
    /** Master record history. */
    MH(EntityType.MULTI_PUBS);

    fun isSupportedFor(entityType: EntityType): Boolean = supportedEntityTypes.contains(entityType)
}
