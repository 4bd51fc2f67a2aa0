// Stand-in for the runtime model's CompletionBehavior: what completing a user task does to the current
// data set (REVERT_DATA reverts it first).
package com.drarara.mdm.runtime.model.logical.workflow

enum class CompletionBehavior {
    KEEP_DATA,
    REVERT_DATA
}
