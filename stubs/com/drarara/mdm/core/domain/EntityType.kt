// Stand-in for the platform's EntityType: the kind of an entity (basic, ID-matched or fuzzy-matched).
package com.drarara.mdm.core.domain

import java.util.EnumSet

enum class EntityType {
    BASIC,
    ID_MATCHED,
    FUZZY_MATCHED;

    companion object {
        /** Every entity type. */
        @JvmField
        val ALL: EnumSet<EntityType> = EnumSet.allOf(EntityType::class.java)

        /** The matched entity types, whose records may come from several publishers. */
        @JvmField
        val MULTI_PUBS: EnumSet<EntityType> = EnumSet.of(ID_MATCHED, FUZZY_MATCHED)
    }
}
