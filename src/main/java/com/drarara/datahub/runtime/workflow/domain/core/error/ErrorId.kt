/*
 * Wraps the string identifier of an Error. As a data class it compares by id.
 */
package com.drarara.datahub.runtime.workflow.domain.core.error

data class ErrorId(
    val id: String
)
