// Stand-in for the runtime model's PropertyValueInterpreter: whether a display-card value is a SemQL
// expression or literal text. Exactly these two constants (an exhaustive `when` relies on it).
package com.drarara.mdm.runtime.model.logical

enum class PropertyValueInterpreter {
    SEMQL,
    LITERAL
}
