package com.drarara.datahub.runtime.workflow.domain.email

/**
 * A syntactically valid email address: one "@" with a non-empty local part and domain, and no
 * whitespace. Anything else fails with IllegalArgumentException naming the rejected value.
 */
data class EmailAddress(val address: String) {

    init {
        require(VALID_ADDRESS.matches(address)) { "Invalid email address '$address'" }
    }

    companion object {
        private val VALID_ADDRESS = Regex("""[^@\s]+@[^@\s]+""")
    }
}
