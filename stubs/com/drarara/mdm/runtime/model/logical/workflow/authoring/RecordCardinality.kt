// Stand-in for the runtime model's record cardinality: whether a root entity holds one record or a basket.
package com.drarara.mdm.runtime.model.logical.workflow.authoring

enum class RecordCardinality {
    SINGLE,
    BASKET
}
