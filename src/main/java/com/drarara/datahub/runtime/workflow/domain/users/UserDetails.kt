/*
 * Carries a user's optional name, email and number separators, plus a required locale and
 * date-time format. Equality and hash code use only username, so details that differ in every
 * other field are still equal. Two details with a null username are equal to each other.
 */
package com.drarara.datahub.runtime.workflow.domain.users

import com.drarara.datahub.runtime.workflow.domain.email.EmailAddress
import java.util.Locale

data class UserDetails(
    val username: String? = null,
    val emailAddress: EmailAddress? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val locale: Locale,
    val dateTimeFormat: String,
    val decimalSeparator: Char? = null,
    val thousandSeparator: Char? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserDetails) return false

        return username == other.username
    }

    override fun hashCode(): Int {
        // A null username hashes to 0.
        return username.hashCode()
    }

    override fun toString(): String {
        return "UserDetails(username=$username, emailAddress=$emailAddress, firstName=$firstName, lastName=$lastName, locale=$locale, dateTimeFormat=$dateTimeFormat, decimalSeparator=$decimalSeparator, thousandSeparator=$thousandSeparator)"
    }
}
