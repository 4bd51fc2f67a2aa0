/*
 * Identifies a user by username alone, so equality compares only that name.
 */
package com.drarara.datahub.runtime.workflow.domain.users

data class User(
    val username: String
)
