// Stand-in for the runtime model's authoring RootEntity: a root entity of a data scope, with its child
// entities, cardinality, SemQL alias and display card.
package com.drarara.mdm.runtime.model.logical.workflow.authoring

import com.drarara.mdm.runtime.model.logical.DisplayCard

class RootEntity(
    val cardinality: RecordCardinality,
    /** Names the SemQL navigation from step and user-task views to the data set records. */
    val semQLAlias: String,
    val entityDefinition: EntityDefinition,
    /** A display card of the entity. */
    val displayCard: DisplayCard
)
