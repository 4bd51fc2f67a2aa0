// Stand-in for the runtime model's SemQLCondition: a SemQL boolean expression, compared by value.
package com.drarara.mdm.runtime.model.logical.workflow.authoring

data class SemQLCondition(
    val value: String
)
