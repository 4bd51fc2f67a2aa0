// Stand-in for the runtime model's EmailCustomParameterType: the kinds of email custom parameters.
// Exactly these two constants (an exhaustive `when` relies on it).
package com.drarara.mdm.runtime.model.logical.workflow

enum class EmailCustomParameterType {
    SEMQL,
    CURRENT_DATASET_AS_CHIPS
}
