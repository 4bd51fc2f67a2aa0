/*
 * Application title plus a logo URL that may be null.
 */
package com.drarara.datahub.runtime.workflow.domain.email

data class MdmAppPreferences(val applicationTitle: String,
                             val logoUrl: String?)
