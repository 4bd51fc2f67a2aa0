// Stand-in for the runtime model's TableType: the kinds of entity tables (SA source authoring, SF source
// fuzzy/multi-publisher, SD source deleted, GD golden data, GX deleted golden data).
package com.drarara.mdm.runtime.model.physical

enum class TableType {
    SA,
    SF,
    SD,
    GD,
    GX
}
