// Stand-in for the data hub's DeleteType: how records are deleted. The names must match those of the
// logical model's delete automation delete type.
package com.drarara.mdm.datahub.services.delete

enum class DeleteType {
    /** The records are marked deleted and can be restored. */
    SOFT_DELETE,
    /** The records are deleted for good. */
    HARD_DELETE
}
