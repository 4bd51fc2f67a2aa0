// Stand-in for the runtime model's DataAccessModelOptions: global switches of the data-access model.
package com.drarara.mdm.runtime.model.dataaccess.impl

object DataAccessModelOptions {

    /** When true, basic entities get the SourceRecords lineage navigation. Off by default. */
    @Volatile
    var basicViewLineageCompatibilityMode: Boolean = false

    fun useBasicViewLineageCompatibilityMode(): Boolean = basicViewLineageCompatibilityMode
}
