// Stand-in for the runtime model's startup context: the base of the ways a workflow is started (manually
// or on batch completion). Deliberately not sealed: the module handles its kinds in a non-exhaustive
// `when` statement.
package com.drarara.mdm.runtime.model.logical.workflow

abstract class StartupContextDefinition
